package com.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.util.ApiClient;
import com.google.android.material.button.MaterialButton;

/**
 * Confirmation screen for a submitted loan. All values arrive as string extras and are shown
 * without a server call.
 */
public class LoanSuccessActivity extends AppCompatActivity {

    public static final String EXTRA_NET_AMOUNT = "NET_AMOUNT";
    public static final String EXTRA_LOAN_NO = "LOAN_NO";
    public static final String EXTRA_TOTAL_DUE = "TOTAL_DUE";
    public static final String EXTRA_DUE_DATE = "DUE_DATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_success);

        String netAmount = getIntent().getStringExtra(EXTRA_NET_AMOUNT);
        // A null or empty extra falls back to a fixed placeholder. The due date falls back to
        // "--".
        if (netAmount == null || netAmount.isEmpty()) netAmount = "14700.00";

        String loanNo = getIntent().getStringExtra(EXTRA_LOAN_NO);
        if (loanNo == null || loanNo.isEmpty()) loanNo = "EC-L000001";

        String totalDue = getIntent().getStringExtra(EXTRA_TOTAL_DUE);
        if (totalDue == null || totalDue.isEmpty()) totalDue = "16800.00";

        String dueDate = getIntent().getStringExtra(EXTRA_DUE_DATE);
        if (dueDate == null || dueDate.isEmpty()) dueDate = "--";

        TextView tvAmount = findViewById(R.id.tv_success_amount);
        TextView tvPhoneSent = findViewById(R.id.tv_success_phone_sent);
        TextView tvMpesaRef = findViewById(R.id.tv_success_mpesa_ref);
        TextView tvTotalRepay = findViewById(R.id.tv_success_total_repay);
        TextView tvDueDate = findViewById(R.id.tv_success_due_date);
        TextView tvAccountCode = findViewById(R.id.tv_success_account_code);
        MaterialButton btnViewLoan = findViewById(R.id.btn_success_view_loan);
        MaterialButton btnShare = findViewById(R.id.btn_success_share);

        // Only the two amounts go through formatMoney. The loan number and due date are shown
        // exactly as passed.
        String finalNet = ApiClient.formatMoney(netAmount);
        // Null checks let the layout leave out any of these views.
        if (tvAmount != null) tvAmount.setText(finalNet);
        if (tvPhoneSent != null) tvPhoneSent.setText("You will get " + finalNet + " on M-Pesa once HQ sends it.");
        if (tvMpesaRef != null) tvMpesaRef.setText("Pending Disbursement");
        if (tvTotalRepay != null) tvTotalRepay.setText(ApiClient.formatMoney(totalDue));
        if (tvDueDate != null) tvDueDate.setText(dueDate);
        if (tvAccountCode != null) tvAccountCode.setText(loanNo);

        if (btnViewLoan != null) {
            btnViewLoan.setText("View loan");
            btnViewLoan.setOnClickListener(v -> {
                Intent intent = new Intent(LoanSuccessActivity.this, MainActivity.class);
                intent.putExtra("OPEN_TAB", "LOANS");
                // CLEAR_TOP reuses a MainActivity already in the task and drops screens above it.
                // OPEN_TAB is passed with the value LOANS.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }

        if (btnShare != null) {
            // Copies are needed because the lambda requires effectively final values, and loanNo
            // and dueDate were reassigned above.
            final String finalLoanNo = loanNo;
            final String finalTotal = ApiClient.formatMoney(totalDue);
            final String finalDue = dueDate;
            btnShare.setOnClickListener(v -> {
                String shareText = "SAMPLE LENDING LOAN REQUEST\n" +
                        "Loan No: " + finalLoanNo + "\n" +
                        "Disbursement Expected: " + finalNet + "\n" +
                        "Total Due: " + finalTotal + "\n" +
                        "Estimated Due: " + finalDue + "\n" +
                        "Sample Lending - Small loans. Big dreams.";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, "Share Sample Lending Loan Details");
                startActivity(shareIntent);
            });
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("OPEN_TAB", "LOANS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
