/*
 * Exercises the loan application screen for the account with a clear balance: product and term
 * chips, the quote breakdown, a refused quote, and submit. Submit first collects the processing
 * fee through the STK prompt and only then posts the loan. Every test starts from openQuoted, and
 * outcomes are read from the server's loan list, toasts, dialogs and started activities.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditApplicationActivityTest extends AppTestBase {

    /**
     * The net amount reaching KSh 5,000 shows the asynchronous quote has arrived, so later checks
     * see filled breakdown fields.
     */
    private CreditApplicationActivity openQuoted() throws Exception {
        signIn("0722000111", "4321");
        CreditApplicationActivity activity = launch(CreditApplicationActivity.class);
        waitUntil(() -> text(activity, R.id.tv_quote_net_amount).equals("KSh 5,000"));
        return activity;
    }

    /**
     * Counts PENDING_DISBURSEMENT loans across all borrowers, which is how the tests tell whether
     * a submit created a loan.
     */
    private long pendingLoans() {
        return server.loans.stream().filter(l -> "PENDING_DISBURSEMENT".equals(l.optString("status"))).count();
    }

    @Test
    public void productsTermsAndTheQuoteFillTheBreakdown() throws Exception {
        CreditApplicationActivity activity = openQuoted();
        ChipGroup products = activity.findViewById(R.id.chip_group_products);
        assertEquals(3, products.getChildCount());
        Chip locked = (Chip) products.getChildAt(2);
        assertEquals("Gold Loan (Locked)", locked.getText().toString());
        // The locked chip stays enabled so that its click can explain the unlock rule, and the
        // click must leave it unchecked.
        assertTrue(locked.isEnabled());
        locked.performClick();
        assertEquals("Repay two loans on time to unlock the Gold Loan.", waitForToast());
        assertFalse(locked.isChecked());
        ChipGroup terms = activity.findViewById(R.id.chip_group_terms);
        assertEquals("14 days", ((Chip) terms.getChildAt(0)).getText().toString());
        // Default 14-day term on 5,000: 5,000 plus 400 interest gives the 5,400 total, while the
        // 375 fee is collected separately at submit.
        assertEquals("KSh 400", text(activity, R.id.tv_quote_interest_amount));
        assertEquals("KSh 375", text(activity, R.id.tv_quote_fee_amount));
        assertEquals("KSh 5,400", text(activity, R.id.tv_quote_total_repay));

        ((Chip) terms.getChildAt(1)).setChecked(true);
        // Checking the second term starts a new quote, so the test waits for interest to move from
        // 400 to 600.
        waitUntil(() -> text(activity, R.id.tv_quote_interest_amount).equals("KSh 600"));
    }

    @Test
    public void aLockedFirstProductIsSkippedForTheFirstOpenOne() throws Exception {
        // Swapping products 0 and 2 puts the locked product first, so the screen must select the
        // first open one, now at chip index 1.
        JSONArray products = server.products;
        JSONObject first = products.getJSONObject(0);
        products.put(0, products.getJSONObject(2));
        products.put(2, first);
        CreditApplicationActivity activity = openQuoted();
        assertTrue(((Chip) activity.<ChipGroup>findViewById(R.id.chip_group_products).getChildAt(1)).isChecked());
        assertEquals("Range: KSh 500 – 10,000 • Multiples of KSh 50", text(activity, R.id.tv_borrow_range_hint));
    }

    @Test
    public void aRefusedQuoteShowsTheMessageAndDisablesSubmit() throws Exception {
        CreditApplicationActivity activity = openQuoted();
        // 16000 exceeds the available limit, so the server's refusal must appear in the error card
        // and submit must be disabled.
        activity.<android.widget.EditText>findViewById(R.id.et_borrow_amount).setText("16000");
        waitUntil(() -> activity.findViewById(R.id.card_borrow_error).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.tv_borrow_error_msg).contains("above your available limit"));
        assertFalse(activity.findViewById(R.id.btn_borrow_submit).isEnabled());
    }

    @Test
    public void submitTakesTheFeeByStkThenPostsTheLoan() throws Exception {
        CreditApplicationActivity activity = openQuoted();
        click(activity, R.id.btn_borrow_submit);
        assertEquals("Please accept the loan terms and conditions.", waitForToast());

        click(activity, R.id.tv_borrow_terms_link);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((MaterialCheckBox) activity.findViewById(R.id.cb_borrow_terms)).isChecked());
        click(activity, R.id.btn_borrow_submit);
        // The STK dialog is prefilled with the 375 processing fee, not the loan amount.
        assertEquals("375", text(waitForDialog(), R.id.til_stk_amount));
        confirmStk();
        String loanNo = expectStarted(LoanSuccessActivity.class).getStringExtra("LOAN_NO");
        JSONObject loan = server.loans.get(server.loans.size() - 1);
        assertEquals(loanNo, loan.getString("loan_no"));
        assertEquals("PENDING_DISBURSEMENT", loan.getString("status"));
        // Only the stored fee reference's length of 10 is checked, not its value.
        assertEquals(10, loan.getString("processing_fee_ref").length());
    }

    @Test
    public void aCancelledFeePromptPostsNothing() throws Exception {
        CreditApplicationActivity activity = openQuoted();
        ((MaterialCheckBox) activity.findViewById(R.id.cb_borrow_terms)).setChecked(true);
        click(activity, R.id.btn_borrow_submit);
        // Cancelling the fee prompt must stop the flow before the loan post, leaving no pending
        // loan.
        waitForDialog().findViewById(R.id.btn_stk_cancel).performClick();
        assertEquals("Payment cancelled. Loan request was not submitted.", waitForToast());
        assertEquals(0, pendingLoans());
    }

    @Test
    public void aRetriedSubmitFromTheSameScreenMakesNoSecondLoan() throws Exception {
        CreditApplicationActivity activity = openQuoted();
        ((MaterialCheckBox) activity.findViewById(R.id.cb_borrow_terms)).setChecked(true);
        click(activity, R.id.btn_borrow_submit);
        confirmStk();
        String first = expectStarted(LoanSuccessActivity.class).getStringExtra("LOAN_NO");
        // A second submit from the same screen after success must yield the same loan number and
        // still only one pending loan.
        click(activity, R.id.btn_borrow_submit);
        confirmStk();
        assertEquals(first, expectStarted(LoanSuccessActivity.class).getStringExtra("LOAN_NO"));
        assertEquals(1, pendingLoans());
    }
}
