package com.example.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The app's own simulated M-Pesa STK prompt. Send checks the amount and a 4-digit PIN, then
 * reports an M-Pesa-style receipt reference with the amount as edited. Cancel, Back or a tap
 * outside reports onCancelled. Exactly one of the two callbacks runs, once.
 */
public class MpesaStkDialog {

    public interface StkCallback {
        void onConfirmed(String mpesaRef, double amount);

        void onCancelled();
    }

    private static final String RECEIPT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static void show(Activity activity, String title, String accountRef, double amount, StkCallback callback) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_mpesa_stk_prompt, null);
        TextView tvTitle = view.findViewById(R.id.tv_stk_title);
        TextView tvMessage = view.findViewById(R.id.tv_stk_message);
        TextInputLayout tilAmount = view.findViewById(R.id.til_stk_amount);
        EditText etAmount = tilAmount.getEditText();
        EditText etPin = view.findViewById(R.id.et_stk_pin);

        tvTitle.setText(title);
        tvMessage.setText("Pay " + ApiClient.formatMoney(String.valueOf(amount)) + " to account " + accountRef
                + ". Enter your M-Pesa PIN to confirm.");
        // Whole amounts are shown without decimals, so 375.0 reads "375".
        etAmount.setText(amount == Math.rint(amount)
                ? String.format(Locale.US, "%.0f", amount)
                : String.format(Locale.US, "%.2f", amount));

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setView(view).create();
        // Set before a confirmed dismiss, so the dismiss listener does not also cancel.
        final boolean[] finished = {false};
        dialog.setOnDismissListener(d -> {
            if (!finished[0]) {
                finished[0] = true;
                callback.onCancelled();
            }
        });

        view.findViewById(R.id.btn_stk_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_stk_send).setOnClickListener(v -> {
            double edited;
            try {
                edited = Double.parseDouble(etAmount.getText().toString().trim());
            } catch (Exception e) {
                edited = 0;
            }
            if (edited <= 0) {
                tilAmount.setError("Enter an amount above 0");
                return;
            }
            tilAmount.setError(null);
            if (!etPin.getText().toString().trim().matches("\\d{4}")) {
                etPin.setError("Enter your 4-digit M-Pesa PIN");
                return;
            }
            finished[0] = true;
            dialog.dismiss();
            callback.onConfirmed(newReceiptRef(), edited);
        });

        dialog.show();
    }

    /**
     * Ten upper-case letters and digits, like an M-Pesa receipt number.
     */
    private static String newReceiptRef() {
        StringBuilder ref = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            ref.append(RECEIPT_CHARS.charAt(random.nextInt(RECEIPT_CHARS.length())));
        }
        return ref.toString();
    }
}
