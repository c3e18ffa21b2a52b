/*
 * Launches the loan success screen with string extras and checks how they are shown and where its
 * buttons lead. Sharing leads to a chooser whose text includes the loan number, and both the view
 * button and back open MainActivity on the LOANS tab.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoanSuccessActivityTest extends AppTestBase {

    @Test
    public void showsTheLoanAndLeadsToTheLoansTabOrASharedSummary() {
        // Amounts arrive as decimal strings such as 5000.00 and are shown as whole shillings with
        // separators, KSh 5,000.
        Intent intent = new Intent(app, LoanSuccessActivity.class).putExtra("NET_AMOUNT", "5000.00")
                .putExtra("LOAN_NO", "LN-001000").putExtra("TOTAL_DUE", "5400.00").putExtra("DUE_DATE", "2030-01-14");
        LoanSuccessActivity activity = launch(LoanSuccessActivity.class, intent);
        assertEquals("KSh 5,000", text(activity, R.id.tv_success_amount));
        assertEquals("KSh 5,400", text(activity, R.id.tv_success_total_repay));
        assertEquals("LN-001000", text(activity, R.id.tv_success_account_code));
        assertEquals("2030-01-14", text(activity, R.id.tv_success_due_date));

        click(activity, R.id.btn_success_share);
        // Sharing goes through a chooser, so the real share intent is unwrapped from its
        // EXTRA_INTENT.
        Intent chooser = waitForStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Loan No: LN-001000"));

        click(activity, R.id.btn_success_view_loan);
        assertEquals("LOANS", expectStarted(MainActivity.class).getStringExtra("OPEN_TAB"));
        activity.onBackPressed();
        assertEquals("LOANS", expectStarted(MainActivity.class).getStringExtra("OPEN_TAB"));
    }
}
