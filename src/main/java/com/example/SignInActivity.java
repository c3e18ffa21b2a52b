/*
 * Collects a phone number or agent code and a terms acceptance, stores the identifier in the
 * session manager and opens the PIN screen with it in the IDENTIFIER extra. Activation is reached
 * from an optional button carrying whatever identifier is typed, and the terms link loads terms
 * from the server, falling back to a fixed notice on error.
 */
package com.example;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    private EditText etIdentifier;
    private CheckBox cbTerms;
    private TextView tvTermsLink;
    private MaterialButton btnContinue;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        ApiClient.init(this);
        sessionManager = SessionManager.getInstance(this);

        etIdentifier = findViewById(R.id.et_phone_number);
        cbTerms = findViewById(R.id.cb_terms);
        tvTermsLink = findViewById(R.id.tv_terms_link);
        btnContinue = findViewById(R.id.btn_signin_continue);

        // Pre-fill identifier if remembered
        String savedId = sessionManager.getIdentifier();
        // A stored identifier is prefilled; a null or empty one leaves the field blank.
        if (savedId != null && !savedId.isEmpty()) {
            etIdentifier.setText(savedId);
        }

        // Request push notification permission programmatically
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission is a runtime grant only from Android 13; the request code
            // 1001 is not read back in this class.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }

        tvTermsLink.setOnClickListener(v -> showTermsDialog());

        MaterialButton btnActivate = findViewById(R.id.btn_signin_activate);
        // The activate button is optional in the layout; findViewById returns null when it is
        // absent, and then no listener is set.
        if (btnActivate != null) {
            btnActivate.setOnClickListener(v -> {
                String identifier = etIdentifier.getText().toString().trim();
                Intent actIntent = new Intent(SignInActivity.this, ActivationActivity.class);
                // Empty input opens activation without the extra.
                if (!identifier.isEmpty()) {
                    actIntent.putExtra("IDENTIFIER", identifier);
                }
                startActivity(actIntent);
            });
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String identifier = etIdentifier.getText().toString().trim();
                // Fewer than four characters after trimming fail, so "071" shows the field error
                // while "0712" passes; no other format check is made.
                if (identifier.length() < 4) {
                    etIdentifier.setError("Please enter your phone number (e.g. 0712...) or agent code");
                    return;
                }
                if (!cbTerms.isChecked()) {
                    Toast.makeText(SignInActivity.this, "Please accept the Terms & Conditions to proceed", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Save identifier and move to PinLockActivity for security PIN entry
                sessionManager.setIdentifier(identifier);
                Intent pinIntent = new Intent(SignInActivity.this, PinLockActivity.class);
                pinIntent.putExtra("PIN_MODE", "ENTER");
                pinIntent.putExtra("IDENTIFIER", identifier);
                startActivity(pinIntent);
            }
        });
    }

    private void showTermsDialog() {
        ApiClient.get("/terms", false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // Missing fields fall back to a fixed notice and version "1.0".
                String termsText = data.optString("text", "Brightleaf Lending Terms and Conditions apply to all micro-loans and services.");
                String version = data.optString("version", "1.0");
                new MaterialAlertDialogBuilder(SignInActivity.this)
                        .setTitle("Terms & Conditions (v" + version + ")")
                        .setMessage(termsText)
                        .setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting ticks the checkbox that the continue button requires.
                                cbTerms.setChecked(true);
                            }
                        })
                        .setNegativeButton("Close", null)
                        .show();
            }

            // On failure a fixed notice appears with only OK, leaving the checkbox unchanged.
            @Override
            public void onError(ApiError error) {
                // Fallback terms dialog
                new MaterialAlertDialogBuilder(SignInActivity.this)
                        .setTitle("Terms & Conditions")
                        .setMessage("Brightleaf Lending micro-lending is provided subject to loan terms, interest rates, and timely repayment guidelines.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
