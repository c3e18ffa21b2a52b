/*
 * Runs a loan request screen: it loads the product list, lets the user pick a product, amount and
 * term, fetches a price quote from the server as these change, and submits the loan once a
 * processing fee is confirmed in MpesaStkDialog. fetchProducts builds one chip per product and
 * hands the first unlocked product to selectProduct, which rebuilds the term chips. Every amount
 * edit and every term or product change goes through scheduleDebouncedQuote, so only the last
 * change within 400 ms reaches requestQuote. Each successful quote stores its figures and terms
 * version in fields that the submission sends or falls back on. Network results arrive in
 * ApiClient callbacks, which update the shared views and the error card.
 */
package com.example;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.MpesaStkDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditApplicationActivity extends AppCompatActivity {

    private View btnBack;
    private ProgressBar pbLoading;
    private View cardError;
    private TextView tvErrorMsg;
    private View layoutContent;
    private ChipGroup chipGroupProducts;
    private EditText etAmount;
    private TextView tvRangeHint;
    private ChipGroup chipGroupTerms;
    private TextView tvNetReceive;
    private TextView tvInterestLabel;
    private TextView tvInterestAmount;
    private TextView tvFeeAmount;
    private TextView tvTotalRepay;
    private TextView tvDueDate;
    private TextView tvQuoteNote;
    private MaterialCheckBox cbTerms;
    private TextView tvTermsLink;
    private MaterialButton btnSubmit;

    /**
     * Main-looper handler and the pending quote task together debounce quote requests, so a burst
     * of edits or chip changes produces one request.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    private Runnable quoteRunnable;

    private final List<JSONObject> productsList = new ArrayList<>();
    private JSONObject selectedProduct = null;
    /**
     * Term sent with quotes and with the loan. It stays 30 until selectProduct checks a product's
     * first term chip or the user picks another term.
     */
    private int selectedTermDays = 30;
    /**
     * Terms version from the latest successful quote, sent as terms_version on submission; it is
     * "1" until a quote arrives.
     */
    private String currentQuoteTermsVersion = "1";

    /**
     * Figures from the latest successful quote. The success screen falls back to them when the
     * loan response omits its own values.
     */
    private String lastNetReceive = "0.00";
    private String lastTotalRepay = "0.00";
    private String lastDueDate = "--";
    /**
     * Created once per activity instance and reused for every submission attempt, so a retry after
     * a failed POST carries the same key as the first attempt.
     */
    private String idempotencyKey = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_application);

        // ApiClient is set up before any request this activity makes, fetchProducts included.
        ApiClient.init(this);

        btnBack = findViewById(R.id.btn_borrow_back);
        pbLoading = findViewById(R.id.pb_borrow_loading);
        cardError = findViewById(R.id.card_borrow_error);
        tvErrorMsg = findViewById(R.id.tv_borrow_error_msg);
        layoutContent = findViewById(R.id.layout_borrow_content);
        chipGroupProducts = findViewById(R.id.chip_group_products);
        etAmount = findViewById(R.id.et_borrow_amount);
        tvRangeHint = findViewById(R.id.tv_borrow_range_hint);
        chipGroupTerms = findViewById(R.id.chip_group_terms);
        tvNetReceive = findViewById(R.id.tv_quote_net_amount);
        tvInterestLabel = findViewById(R.id.tv_quote_interest_label);
        tvInterestAmount = findViewById(R.id.tv_quote_interest_amount);
        tvFeeAmount = findViewById(R.id.tv_quote_fee_amount);
        tvTotalRepay = findViewById(R.id.tv_quote_total_repay);
        tvDueDate = findViewById(R.id.tv_quote_due_date);
        tvQuoteNote = findViewById(R.id.tv_quote_note);
        cbTerms = findViewById(R.id.cb_borrow_terms);
        tvTermsLink = findViewById(R.id.tv_borrow_terms_link);
        btnSubmit = findViewById(R.id.btn_borrow_submit);

        btnBack.setOnClickListener(v -> finish());

        tvTermsLink.setOnClickListener(v -> loadTermsDialog());

        btnSubmit.setOnClickListener(v -> submitLoanApplication());

        // The calculator on the home screen passes the amount it shows; selectProduct keeps it.
        int presetAmount = getIntent().getIntExtra("PRESET_AMOUNT", 0);
        // Zero or a missing extra leaves the field empty, so selectProduct can fill in its default
        // amount.
        if (presetAmount > 0) etAmount.setText(String.valueOf(presetAmount));

        // Debounced amount TextWatcher
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change restarts the 400 ms timer instead of sending a quote at once,
                // including setText calls made by this class.
                scheduleDebouncedQuote();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Products load only after the listeners are attached, so the default amount that
        // selectProduct writes also schedules a quote through the watcher.
        fetchProducts();
    }

    /**
     * Shows the spinner and hides the content and error card while /products loads. On success it
     * rebuilds the product chips; on failure, or when the list is empty, it shows the error card.
     */
    private void fetchProducts() {
        pbLoading.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);

        ApiClient.get("/products", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                pbLoading.setVisibility(View.GONE);
                layoutContent.setVisibility(View.VISIBLE);

                JSONArray prods = data.optJSONArray("products");
                // Clearing the list and the chips first makes the chips reflect only this
                // response.
                productsList.clear();
                chipGroupProducts.removeAllViews();

                if (prods != null && prods.length() > 0) {
                    JSONObject firstOpen = null;
                    for (int i = 0; i < prods.length(); i++) {
                        JSONObject prod = prods.optJSONObject(i);
                        if (prod != null) {
                            productsList.add(prod);
                            // isFirst stays true for each product up to and including the first
                            // unlocked one, and locked chips ignore it, so only the first unlocked
                            // chip gets checked. Example: [locked A, open B, open C] passes true,
                            // true, false.
                            addProductChip(prod, firstOpen == null);
                            if (firstOpen == null && !prod.optBoolean("locked", false)) firstOpen = prod;
                        }
                    }
                    // If every product is locked, nothing is selected. Amount edits still request
                    // quotes, without product_id and with the 30-day default term.
                    if (firstOpen != null) {
                        // Fills the range hint, default amount and term chips from the first
                        // product that isn't locked.
                        selectProduct(firstOpen);
                    }
                } else {
                    // An empty or missing products array shows this message while the content
                    // stays visible.
                    showError("No loan products are currently configured.");
                }
            }

            @Override
            public void onError(ApiError error) {
                pbLoading.setVisibility(View.GONE);
                showError(error.getMessage());
            }
        });
    }

    /**
     * Builds one product chip. An unlocked chip calls selectProduct when it is checked, and the
     * chip flagged isFirst is checked at once while no product is selected yet, which may already
     * run selectProduct through that listener.
     */
    private void addProductChip(JSONObject product, boolean isFirst) {
        Chip chip = new Chip(this);
        String name = product.optString("name", "Loan");
        boolean locked = product.optBoolean("locked", false);
        String unlockMsg = product.optString("unlock_message", "Product locked.");

        chip.setText(name + (locked ? " (Locked)" : ""));
        // Locked products stay visible but can't be checked, so they never become selectedProduct
        // through their chip; a tap shows the unlock message.
        chip.setCheckable(!locked);
        chip.setClickable(true);

        if (locked) {
            chip.setOnClickListener(v -> Toast.makeText(this, unlockMsg, Toast.LENGTH_SHORT).show());
        } else {
            // The listener is attached before setChecked below, so the initial check reaches
            // selectProduct.
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    selectProduct(product);
                }
            });
            if (isFirst && selectedProduct == null) {
                chip.setChecked(true);
            }
        }
        chipGroupProducts.addView(chip);
    }

    /**
     * Makes the product current: it shows the amount range, fills a default amount if the field is
     * empty, rebuilds the term chips with the first one checked, and then schedules a quote. A
     * missing min_amount or max_amount defaults to 500 or 50000.
     */
    private void selectProduct(JSONObject product) {
        selectedProduct = product;
        double minAmount = product.optDouble("min_amount", 500.0);
        double maxAmount = product.optDouble("max_amount", 50000.0);

        tvRangeHint.setText(String.format("Range: KSh %,.0f – %,.0f • Multiples of KSh 50", minAmount, maxAmount));
        if (etAmount.getText().toString().trim().isEmpty()) {
            // The default is 5000 capped at the product maximum: a max of 3000 gives 3000, and a
            // max of 50000 gives 5000.
            int def = (int) Math.min(maxAmount, 5000);
            etAmount.setText(String.valueOf(def));
        }

        // Populate term chips
        chipGroupTerms.removeAllViews();
        JSONArray terms = product.optJSONArray("terms");
        if (terms != null && terms.length() > 0) {
            for (int i = 0; i < terms.length(); i++) {
                JSONObject termObj = terms.optJSONObject(i);
                if (termObj != null) {
                    int days = termObj.optInt("days", 30);
                    Chip termChip = new Chip(this);
                    termChip.setText(days + " days");
                    termChip.setCheckable(true);
                    // Each chip captures its own days value. Checking it updates the term and
                    // schedules a new quote.
                    termChip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            selectedTermDays = days;
                            scheduleDebouncedQuote();
                        }
                    });
                    // The first term is also assigned directly, so selectedTermDays matches the
                    // new product whether or not the listener has run.
                    if (i == 0) {
                        termChip.setChecked(true);
                        selectedTermDays = days;
                    }
                    chipGroupTerms.addView(termChip);
                }
            }
        }
        // The several schedule calls this method can trigger (amount fill, term check and this
        // one) collapse into one quote, because each call cancels the previous pending task.
        scheduleDebouncedQuote();
    }

    /**
     * Cancels any pending quote and posts a fresh one 400 ms later. Typing 2, 0, 0, 0 with gaps
     * under 400 ms sends a single quote for 2000.
     */
    private void scheduleDebouncedQuote() {
        if (quoteRunnable != null) {
            debounceHandler.removeCallbacks(quoteRunnable);
        }
        quoteRunnable = this::requestQuote;
        debounceHandler.postDelayed(quoteRunnable, 400);
    }

    /**
     * Reads the amount when the timer fires, so the quote uses the field's current value. Empty,
     * unparsable or non-positive input returns without a request and leaves the previous quote on
     * screen.
     */
    private void requestQuote() {
        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) return;

        double amount;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (Exception e) {
            return;
        }
        if (amount <= 0) return;

        JSONObject payload = new JSONObject();
        try {
            payload.put("amount", amount);
            payload.put("term_days", selectedTermDays);
            // product_id is sent only when a product is selected and it has an id.
            if (selectedProduct != null && selectedProduct.has("id")) {
                payload.put("product_id", selectedProduct.optInt("id"));
            }
        } catch (Exception ignored) {}

        ApiClient.post("/loans/quote", payload, true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject quote, String message) {
                // A successful quote hides any earlier error, stores the figures the submission
                // reuses, and enables submit with the net amount in its label.
                cardError.setVisibility(View.GONE);
                lastNetReceive = quote.optString("net_amount", "0.00");
                String interestAmt = quote.optString("interest_amount", "0.00");
                String feeAmt = quote.optString("fee_amount", "0.00");
                lastTotalRepay = quote.optString("total_due", "0.00");
                lastDueDate = quote.optString("estimated_due_date", "--");
                String note = quote.optString("note", "");
                // Stored so that the submission sends the version returned with the latest quote.
                currentQuoteTermsVersion = quote.optString("terms_version", "1");

                tvNetReceive.setText(ApiClient.formatMoney(lastNetReceive));
                tvInterestAmount.setText(ApiClient.formatMoney(interestAmt));
                tvFeeAmount.setText(ApiClient.formatMoney(feeAmt));
                tvTotalRepay.setText(ApiClient.formatMoney(lastTotalRepay));
                tvDueDate.setText(lastDueDate);

                // An empty or whitespace-only note hides the note view.
                if (note != null && !note.trim().isEmpty()) {
                    tvQuoteNote.setText(note);
                    tvQuoteNote.setVisibility(View.VISIBLE);
                } else {
                    tvQuoteNote.setVisibility(View.GONE);
                }

                btnSubmit.setText("Request Loan (" + ApiClient.formatMoney(lastNetReceive) + ")");
                btnSubmit.setEnabled(true);
            }

            @Override
            public void onError(ApiError error) {
                showError(error.getMessage());
                // A failed quote disables submit until a later quote succeeds.
                btnSubmit.setEnabled(false);
            }
        });
    }

    /**
     * Checks in order that the terms are accepted, the amount is present and the amount is a
     * positive number. It then opens the fee dialog and posts the loan only after the dialog
     * reports a confirmed payment.
     */
    private void submitLoanApplication() {
        if (!cbTerms.isChecked()) {
            Toast.makeText(this, "Please accept the loan terms and conditions.", Toast.LENGTH_SHORT).show();
            return;
        }

        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) {
            etAmount.setError("Enter loan amount");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (Exception e) {
            etAmount.setError("Invalid amount");
            return;
        }
        if (amount <= 0) {
            etAmount.setError("Invalid amount");
            return;
        }

        // The fee is 7.5% of the amount, rounded to cents: 5050 × 0.075 = 378.75, × 100 = 37875,
        // which rounds and divides back to 378.75.
        final double procFee = Math.round(amount * 0.075 * 100.0) / 100.0;
        // The cast truncates, so 2500.75 gives LN-2500.
        final String accountRef = "LN-" + (long) amount;

        MpesaStkDialog.show(this, "Processing Fee (7.5%)", accountRef, procFee, new MpesaStkDialog.StkCallback() {
            @Override
            public void onConfirmed(String mpesaRef, double feePaid) {
                // Disabling submit while the POST runs blocks a second tap; both callbacks below
                // enable it again.
                btnSubmit.setEnabled(false);
                pbLoading.setVisibility(View.VISIBLE);
                cardError.setVisibility(View.GONE);

                JSONObject payload = new JSONObject();
                try {
                    // amount is the value captured when submit was tapped, while the term and
                    // product are read as they stand when the payment is confirmed.
                    payload.put("amount", amount);
                    payload.put("term_days", selectedTermDays);
                    if (selectedProduct != null && selectedProduct.has("id")) {
                        payload.put("product_id", selectedProduct.optInt("id"));
                    }
                    payload.put("accept_terms", true);
                    payload.put("terms_version", currentQuoteTermsVersion);
                    payload.put("processing_fee_ref", mpesaRef);
                } catch (Exception ignored) {}

                ApiClient.postWithIdempotency("/loans", payload, true, idempotencyKey, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject loanData, String message) {
                        btnSubmit.setEnabled(true);
                        pbLoading.setVisibility(View.GONE);

                        // Fields missing from the response fall back to a fixed loan number and to
                        // the last quote's figures.
                        String loanNo = loanData.optString("loan_no", "EC-L000001");
                        String net = loanData.optString("net_amount", lastNetReceive);
                        String total = loanData.optString("total_due", lastTotalRepay);
                        String due = loanData.optString("due_date", lastDueDate);

                        Intent intent = new Intent(CreditApplicationActivity.this, LoanSuccessActivity.class);
                        intent.putExtra(LoanSuccessActivity.EXTRA_NET_AMOUNT, net);
                        intent.putExtra(LoanSuccessActivity.EXTRA_LOAN_NO, loanNo);
                        intent.putExtra(LoanSuccessActivity.EXTRA_TOTAL_DUE, total);
                        intent.putExtra(LoanSuccessActivity.EXTRA_DUE_DATE, due);
                        startActivity(intent);
                        // finish removes this screen from the back stack, so going back from the
                        // success screen does not return to the filled form.
                        finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        btnSubmit.setEnabled(true);
                        pbLoading.setVisibility(View.GONE);
                        // The error card shows the server message, and submit is enabled again so
                        // a retry sends the same idempotency key.
                        showError(error.getMessage());
                    }
                });
            }

            @Override
            public void onCancelled() {
                // No loan request is sent on cancel; the button and spinner are reset.
                btnSubmit.setEnabled(true);
                pbLoading.setVisibility(View.GONE);
                Toast.makeText(CreditApplicationActivity.this, "Payment cancelled. Loan request was not submitted.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the terms text and shows it in a dialog. I Agree ticks the terms checkbox, Close
     * leaves it unchanged, and a failed load only shows a toast.
     */
    private void loadTermsDialog() {
        ApiClient.get("/terms", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                String termsText = data.optString("text", "Acme Lending micro-credit terms apply.");
                new MaterialAlertDialogBuilder(CreditApplicationActivity.this)
                        .setTitle("Loan Agreement Terms")
                        .setMessage(termsText)
                        .setPositiveButton("I Agree", (dialog, which) -> cbTerms.setChecked(true))
                        .setNegativeButton("Close", null)
                        .show();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(CreditApplicationActivity.this, "Could not load terms.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only shows the card. It stays until fetchProducts, a successful quote or a confirmed payment
     * hides it again.
     */
    private void showError(String message) {
        tvErrorMsg.setText(message);
        cardError.setVisibility(View.VISIBLE);
    }
}
