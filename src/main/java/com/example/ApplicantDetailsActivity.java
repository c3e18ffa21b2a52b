/*
 * Shows one loan applicant's dossier and lets the agent call them or start an M-Pesa fee prompt.
 * onCreate first gathers display values from the launching intent. A serialized Applicant's
 * non-empty name, phone and reference override the separate string extras, which in turn override
 * the field defaults. Only then does initViews copy those fields into the views, so the two steps
 * must run in that order. initViews fills the text views, styles the status badge, derives avatar
 * initials and fills the form from the Applicant or from extras with fixed fallbacks. The fee
 * button opens MpesaStkDialog and, when an Applicant is present, records the confirmed payment on
 * the server through ApiClient.
 */
package com.example;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.data.Applicant;
import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.MpesaStkDialog;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class ApplicantDetailsActivity extends AppCompatActivity {

    /**
     * Null when the intent carries no applicant; this decides both which form-filling branch runs
     * and whether a confirmed fee is posted to the server.
     */
    private Applicant applicant;
    /**
     * These six fields start with display defaults and may be replaced in onCreate; initViews and
     * the click listeners read them afterwards, so they see the final merged values.
     */
    private String customerName = "Jane Sample";
    private String customerPhone = "0700 000 000";
    private String customerId = "LC-CUS-1048";
    private String feeStatus = "KSh 575 paid";
    private String accountStatus = "Pending HQ";
    private String sourceStatement = "M-Pesa Verified";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applicant_details);

        // Parse intent extras
        if (getIntent() != null) {
            // Read before the plain extras so that its values can be applied after them and win.
            applicant = (Applicant) getIntent().getSerializableExtra("EXTRA_APPLICANT");
            
            if (getIntent().hasExtra("EXTRA_NAME")) {
                customerName = getIntent().getStringExtra("EXTRA_NAME");
            }
            if (getIntent().hasExtra("EXTRA_PHONE")) {
                customerPhone = getIntent().getStringExtra("EXTRA_PHONE");
            }
            if (getIntent().hasExtra("EXTRA_ID")) {
                customerId = getIntent().getStringExtra("EXTRA_ID");
            }
            if (getIntent().hasExtra("EXTRA_FEE")) {
                feeStatus = getIntent().getStringExtra("EXTRA_FEE");
            }
            if (getIntent().hasExtra("EXTRA_STATUS")) {
                accountStatus = getIntent().getStringExtra("EXTRA_STATUS");
            }
            if (getIntent().hasExtra("EXTRA_SOURCE")) {
                sourceStatement = getIntent().getStringExtra("EXTRA_SOURCE");
            }

            // Runs after the extras, so a non-empty applicant name, phone or reference replaces
            // whatever EXTRA_NAME, EXTRA_PHONE or EXTRA_ID supplied; a null or empty applicant
            // field leaves the earlier value in place.
            if (applicant != null) {
                if (applicant.fullName != null && !applicant.fullName.isEmpty()) {
                    customerName = applicant.fullName;
                }
                if (applicant.phone != null && !applicant.phone.isEmpty()) {
                    customerPhone = applicant.phone;
                }
                if (applicant.reference != null && !applicant.reference.isEmpty()) {
                    customerId = applicant.reference;
                }
            }
        }

        // Must follow the parsing because initViews copies the fields into views once and never
        // refreshes them.
        initViews();
    }

    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar_applicant_details);
        toolbar.setTitle("Applicant Dossier");
        // The subtitle shows the merged customer id, which is the applicant's reference whenever
        // that is non-empty.
        toolbar.setSubtitle(customerId);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tvBadge = findViewById(R.id.tv_detail_status_badge);
        TextView tvInitials = findViewById(R.id.tv_detail_avatar_initials);
        TextView tvName = findViewById(R.id.tv_detail_name);
        TextView tvRefId = findViewById(R.id.tv_detail_ref_id);
        TextView tvSource = findViewById(R.id.tv_detail_source);
        TextView tvFee = findViewById(R.id.tv_detail_fee);

        TextInputEditText etFullName = findViewById(R.id.et_detail_fullname);
        TextInputEditText etPhone = findViewById(R.id.et_detail_phone);
        TextInputEditText etNationalId = findViewById(R.id.et_detail_national_id);
        TextInputEditText etLocation = findViewById(R.id.et_detail_location);
        TextInputEditText etOccupation = findViewById(R.id.et_detail_occupation);
        TextInputEditText etBusinessLocation = findViewById(R.id.et_detail_business_location);
        TextInputEditText etMonthlyTurnover = findViewById(R.id.et_detail_monthly_turnover);
        TextInputEditText etLoanAmount = findViewById(R.id.et_detail_loan_amount);
        TextInputEditText etGuarantor = findViewById(R.id.et_detail_guarantor);
        TextInputEditText etNotes = findViewById(R.id.et_detail_notes);

        MaterialButton btnCall = findViewById(R.id.btn_detail_call);
        MaterialButton btnStk = findViewById(R.id.btn_detail_stk);

        // Apply values
        tvName.setText(customerName);
        tvRefId.setText("Customer ID: " + customerId);
        tvSource.setText(sourceStatement);
        tvFee.setText(feeStatus);

        tvBadge.setText(accountStatus);
        // Matching ignores case, so "approved" gets the same styling as "Approved". Any status
        // other than the three named ones, including the default "Pending HQ", falls to the last
        // branch.
        if ("Approved".equalsIgnoreCase(accountStatus)) {
            tvBadge.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#DCFCE7")));
            tvBadge.setTextColor(android.graphics.Color.parseColor("#15803D"));
        } else if ("Rejected".equalsIgnoreCase(accountStatus)) {
            tvBadge.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FEE2E2")));
            tvBadge.setTextColor(android.graphics.Color.parseColor("#B91C1C"));
        } else if ("Incomplete".equalsIgnoreCase(accountStatus)) {
            tvBadge.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E0F2FE")));
            tvBadge.setTextColor(android.graphics.Color.parseColor("#0369A1"));
        } else {
            tvBadge.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FEF3C7")));
            tvBadge.setTextColor(android.graphics.Color.parseColor("#B45309"));
        }

        // Initials are the first letters of the first two whitespace-separated words, so "mary
        // wanjiku otieno" gives "MW". A single word of two or more characters uses its first two
        // letters, so "amina" gives "AM". Anything shorter, such as "A", keeps "CU".
        String initials = "CU";
        String[] parts = customerName.trim().split("\\s+");
        if (parts.length >= 2) {
            initials = (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
        } else if (customerName.length() >= 2) {
            initials = customerName.substring(0, 2).toUpperCase();
        }
        tvInitials.setText(initials);

        etFullName.setText(customerName);
        etPhone.setText(customerPhone);

        // Pre-fill from passed Applicant object, bundle extras, or default mock data
        if (applicant != null) {
            // Each applicant field falls back to fixed text when empty; these checks call isEmpty
            // directly, so the fields are expected to be non-null.
            etNationalId.setText(applicant.nationalId.isEmpty() ? "28394821" : applicant.nationalId);
            // County and town are joined with a bullet, so county "Kisumu" and town "Kondele" give
            // "Kisumu • Kondele". An empty town shows the county alone, and an empty county shows
            // the fixed default and ignores the town.
            etLocation.setText(applicant.county.isEmpty() ? "Nairobi" : applicant.county + (applicant.town.isEmpty() ? "" : " • " + applicant.town));
            // A non-empty business type wins over occupation; the fixed default appears only when
            // both are empty.
            etOccupation.setText(applicant.businessType != null && !applicant.businessType.isEmpty() ? applicant.businessType : (applicant.occupation.isEmpty() ? "Small Business Retailer" : applicant.occupation));
            // The business location and turnover views are null-checked, so the layout may leave
            // them out without a crash.
            if (etBusinessLocation != null) {
                etBusinessLocation.setText(applicant.businessLocation != null && !applicant.businessLocation.isEmpty() ? applicant.businessLocation : (applicant.residence.isEmpty() ? "Verified Shop Premises" : applicant.residence));
            }
            if (etMonthlyTurnover != null) {
                // Takes the first positive value of turnover, then monthly income, then 65000.0.
                // For example, turnover 0 and income 48000 give 48000.0 before formatting.
                double turnover = applicant.monthlyTurnover > 0 ? applicant.monthlyTurnover : (applicant.monthlyIncome > 0 ? applicant.monthlyIncome : 65000.0);
                etMonthlyTurnover.setText(ApiClient.formatMoney(String.valueOf(turnover)));
            }
            // A zero or negative suggested amount falls back to 25000.
            double loanAmt = applicant.suggestedAmount > 0 ? applicant.suggestedAmount : 25000;
            etLoanAmount.setText(ApiClient.formatMoney(String.valueOf(loanAmt)));
            // Builds "name (phone)" and substitutes fixed text for whichever part is empty.
            String guarantorInfo = (applicant.guarantorName.isEmpty() ? "John Example" : applicant.guarantorName) + " (" + (applicant.guarantorPhone.isEmpty() ? "0700 000 001" : applicant.guarantorPhone) + ")";
            etGuarantor.setText(guarantorInfo);
            etNotes.setText(applicant.agentNotes.isEmpty() ? "Applicant verified in person. Business stock and turnover confirmed." : applicant.agentNotes);
        } else {
            // Without an applicant these extras are read directly, and each null or empty one
            // falls back to fixed text.
            String passedNationalId = getIntent().getStringExtra("EXTRA_NATIONAL_ID");
            String passedLocation = getIntent().getStringExtra("EXTRA_LOCATION");
            String passedOccupation = getIntent().getStringExtra("EXTRA_OCCUPATION");
            String passedNotes = getIntent().getStringExtra("EXTRA_NOTES");

            etNationalId.setText(passedNationalId == null || passedNationalId.isEmpty() ? "28394821" : passedNationalId);
            etLocation.setText(passedLocation == null || passedLocation.isEmpty() ? "Nairobi • Westlands" : passedLocation);
            etOccupation.setText(passedOccupation == null || passedOccupation.isEmpty() ? "Retail Trader" : passedOccupation);
            if (etBusinessLocation != null) {
                // The business location reuses the passed location, since no separate extra is
                // read for it.
                etBusinessLocation.setText(passedLocation == null || passedLocation.isEmpty() ? "Nairobi CBD • Biashara Street" : passedLocation);
            }
            // Turnover, loan amount and guarantor read no extras in this branch, so they always
            // show fixed text.
            if (etMonthlyTurnover != null) {
                etMonthlyTurnover.setText("KSh 65,000");
            }
            etLoanAmount.setText("KSh 25,000");
            etGuarantor.setText("John Example (0700 000 001)");
            etNotes.setText(passedNotes == null || passedNotes.isEmpty() ? "Physical site interview completed. Documents verified against original national ID." : passedNotes);
        }

        // Actions
        btnCall.setOnClickListener(v -> {
            // An empty phone shows a toast instead. ACTION_DIAL only opens the dialer with the
            // number filled in; it does not place the call.
            if (!customerPhone.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customerPhone));
                startActivity(intent);
            } else {
                Toast.makeText(this, "No phone number available.", Toast.LENGTH_SHORT).show();
            }
        });

        btnStk.setOnClickListener(v -> {
            // The dialog is given a fixed 200.0 against the merged customer id, and its callback
            // reports the reference and amount that were confirmed.
            MpesaStkDialog.show(this, "Registration / Loan Fee", customerId, 200.0, new MpesaStkDialog.StkCallback() {
                @Override
                public void onConfirmed(String mpesaRef, double confirmedAmount) {
                    // Only a shown applicant has a server id to record the fee against.
                    if (applicant == null) {
                        Toast.makeText(ApplicantDetailsActivity.this, "M-Pesa STK push confirmed! Ref: " + mpesaRef, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // JSONObject.put throws only for a null key or a non-finite double, so an
                    // exception here is ignored and the payload is sent as built.
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("mpesa_ref", mpesaRef);
                        payload.put("amount", confirmedAmount);
                    } catch (Exception ignored) {}

                    // The fee is recorded against the applicant's server id with the amount the
                    // dialog confirmed, not the 200.0 requested. The confirmation toast appears
                    // only after the server accepts the request.
                    ApiClient.post("/agent/applicants/" + applicant.id + "/pay-registration-fee", payload, true, new ApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject data, String message) {
                            Toast.makeText(ApplicantDetailsActivity.this, "M-Pesa STK push confirmed! Ref: " + mpesaRef, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(ApiError error) {
                            // On failure the error's message is shown and the activity stays open.
                            Toast.makeText(ApplicantDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onCancelled() {
                    Toast.makeText(ApplicantDetailsActivity.this, "Payment prompt cancelled.", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
