/*
 * Covers the main screen for two accounts: 0712345678 with open loan LN-000101, and 0722000111
 * with a clear balance. It tests the home dashboard and calculator, loan listing and cancellation,
 * STK and manual repayments, payment history with a PDF receipt, the account menu, logout, and
 * unread-notification posting. Loads run asynchronously, so tests wait on view text, server
 * records or the server's request log before asserting. Setup and checks go straight to the
 * server's lists.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.util.NotificationHelper;
import com.example.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private MainActivity openHome(String identifier, String pin) throws Exception {
        signIn(identifier, pin);
        // split with limit -1 keeps a trailing empty piece, so pieces always number matches plus
        // one; more than 2 therefore means at least two statement requests.
        MainActivity activity = launch(MainActivity.class);
        // onCreate and onResume each load the dashboard, and each answer then asks for the
        // statement: after the second such request no dashboard answer can redraw a tab later.
        waitUntil(() -> serverLog.toString().split("GET /api/statement", -1).length > 2);
        // The greeting proves a dashboard answer was actually drawn, not just requested.
        waitUntil(() -> text(activity, R.id.tv_greeting_name).startsWith("Hello, "));
        return activity;
    }

    private MainActivity openTab(String identifier, String pin, int tabId) throws Exception {
        MainActivity activity = openHome(identifier, pin);
        tab(activity, tabId);
        return activity;
    }

    /**
     * setSelectedItemId runs the same selection listener as a user tap, so the tab's own handling
     * runs.
     */
    private static void tab(MainActivity activity, int tabId) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(tabId);
    }

    /**
     * Returns the server loan with that id, or null; optInt gives 0 for a missing id, so such
     * records never match a positive id.
     */
    private JSONObject loan(int id) {
        for (JSONObject loan : server.loans) {
            if (loan.optInt("id") == id) return loan;
        }
        return null;
    }

    /**
     * Adds loan 700 straight to the server list in PENDING_DISBURSEMENT, the state shown as Under
     * HQ Review and cancellable from the loans tab.
     */
    private void addPendingRequest(String borrower) throws Exception {
        server.loans.add(new JSONObject().put("id", 700).put("loan_no", "LN-000700").put("borrower", borrower)
                .put("amount", 5000).put("balance", 5400).put("status", "PENDING_DISBURSEMENT").put("due_date", "2030-01-01"));
    }

    @Test
    public void homeShowsTheDashboardOfTheCurrentLoan() throws Exception {
        MainActivity activity = openHome("0712345678", "1234");
        assertEquals("Hello, Jane Wanjiru", text(activity, R.id.tv_greeting_name));
        assertEquals("J", text(activity, R.id.tv_avatar_letter));
        assertEquals("KSh 18,000", text(activity, R.id.tv_hero_limit_amount));
        assertEquals("KSh 9,440", text(activity, R.id.tv_hero_balance_amount));
        assertTrue(text(activity, R.id.tv_hero_due_badge).startsWith("Due in 20"));
        click(activity, R.id.btn_header_notification);
        expectStarted(NotificationsActivity.class);
    }

    @Test
    public void homeShowsAPendingRequestOrAClearBalance() throws Exception {
        MainActivity clear = openHome("0722000111", "4321");
        assertEquals("Clear Balance", text(clear, R.id.tv_hero_due_badge));
        assertEquals("KSh 0", text(clear, R.id.tv_hero_balance_amount));
        addPendingRequest("0722000111");
        // A fresh MainActivity is launched so its loads see the new request, which shows the 5,000
        // amount rather than the 5,400 balance.
        MainActivity pending = launch(MainActivity.class);
        waitUntil(() -> text(pending, R.id.tv_hero_due_badge).equals("Under HQ Review"));
        assertEquals("KSh 5,000", text(pending, R.id.tv_hero_balance_amount));
    }

    @Test
    public void borrowingIsBlockedWithTheServersMessageWhileALoanIsOpen() throws Exception {
        MainActivity blocked = openHome("0712345678", "1234");
        // The borrower with an open loan gets the server's refusal, and assertNull confirms no
        // activity was started.
        click(blocked, R.id.card_shortcut_apply);
        assertEquals("Repay loan LN-000101 before borrowing again.", waitForToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        MainActivity free = openHome("0722000111", "4321");
        // For the clear-balance borrower, a category shortcut goes straight to the application
        // screen.
        click(free, R.id.cat_business);
        expectStarted(CreditApplicationActivity.class);
    }

    @Test
    public void calculatorFiguresOpenTheApplicationAtTheAmountShown() throws Exception {
        MainActivity activity = openHome("0722000111", "4321");
        ((SeekBar) activity.findViewById(R.id.seek_calc_amount)).setProgress(9);
        ((RadioGroup) activity.findViewById(R.id.rg_calc_period)).check(R.id.rb_period_14);
        // Progress 9 shows KSh 10,000; at 14 days interest is 8% = 800 and fees 750, and the total
        // 10,800 adds only interest to the principal.
        assertEquals("KSh 10,000", text(activity, R.id.tv_calc_amount_display));
        assertEquals("KSh 800 (8%)", text(activity, R.id.tv_calc_interest));
        assertEquals("KSh 750", text(activity, R.id.tv_calc_fees));
        assertEquals("KSh 10,800", text(activity, R.id.tv_calc_total));
        ((RadioGroup) activity.findViewById(R.id.rg_calc_period)).check(R.id.rb_period_60);
        // At 60 days only the rate changes, to 18% of 10,000 = 1,800.
        assertEquals("KSh 1,800 (18%)", text(activity, R.id.tv_calc_interest));
        assertEquals("Apply for KSh 10,000 →", text(activity, R.id.btn_calc_apply_now));

        // The button passes the displayed amount as the int extra PRESET_AMOUNT, and relaunching
        // with that intent prefills 10000 and quotes it.
        click(activity, R.id.btn_calc_apply_now);
        Intent apply = expectStarted(CreditApplicationActivity.class);
        assertEquals(10000, apply.getIntExtra("PRESET_AMOUNT", 0));
        CreditApplicationActivity application = launch(CreditApplicationActivity.class, apply);
        waitUntil(() -> text(application, R.id.tv_quote_net_amount).equals("KSh 10,000"));
        assertEquals("10000", text(application, R.id.et_borrow_amount));
    }

    @Test
    public void loansTabShowsTheLoanAndPayNowOpensThePayTab() throws Exception {
        MainActivity activity = openTab("0712345678", "1234", R.id.nav_loans);
        waitUntil(() -> text(activity, R.id.tv_loans_ref_code).equals("Loan LN-000101 • ACTIVE"));
        assertEquals("KSh 9,440", text(activity, R.id.tv_loans_remaining_amount));
        click(activity, R.id.btn_loans_pay_now);
        // Pay now switches to the pay tab, shown by the STK button's parent container becoming
        // visible.
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.btn_trigger_stk_push).getParent()).getVisibility());
    }

    @Test
    public void aPendingRequestCanBeCancelledFromTheLoansTab() throws Exception {
        addPendingRequest("0722000111");
        MainActivity activity = openTab("0722000111", "4321", R.id.nav_loans);
        // For a pending request the pay button reads Cancel request, and the cancel is sent only
        // after the confirmation dialog's positive button.
        waitUntil(() -> text(activity, R.id.btn_loans_pay_now).equals("Cancel request"));
        click(activity, R.id.btn_loans_pay_now);
        press(waitForDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Loan request cancelled.", waitForToast());
        assertEquals("CANCELLED", loan(700).getString("status"));
    }

    @Test
    public void stkRepaymentFromThePayTabLowersTheBalance() throws Exception {
        MainActivity activity = openTab("0712345678", "1234", R.id.nav_pay);
        EditText amount = activity.findViewById(R.id.et_stk_repay_amount);
        // The repay field is prefilled with the outstanding balance in two-decimal form, 9440.00.
        assertEquals("9440.00", amount.getText().toString());
        // Zero is rejected as a field error before any prompt opens.
        amount.setText("0");
        click(activity, R.id.btn_trigger_stk_push);
        assertEquals("Please enter a valid repayment amount", amount.getError().toString());

        amount.setText("1000");
        click(activity, R.id.btn_trigger_stk_push);
        confirmStk();
        // 1,000 paid against 9,440 leaves 8,440 on the server, after which the outstanding label
        // and the prefilled field both show the new balance.
        waitUntil(() -> loan(101).optDouble("balance") == 8440);
        JSONObject payment = server.payments.get(server.payments.size() - 1);
        // source records the entry point: CUSTOMER_AUTO_STK from the pay tab, CUSTOMER from the
        // hero button, and NOTIFICATION_STK from a reminder.
        assertEquals("CUSTOMER_AUTO_STK", payment.getString("source"));
        assertTrue(waitForToast().startsWith("Payment successful! Receipt: " + payment.getString("mpesa_ref")));
        waitUntil(() -> text(activity, R.id.tv_repay_outstanding_amount).equals("KSh 8,440"));
        assertEquals("8440.00", amount.getText().toString());
    }

    @Test
    public void thePayTabOpenedByTheReminderLoadsTheLoanTheHistoryOnceAndThePaybillInstructions() throws Exception {
        signIn("0712345678", "1234");
        // The server's config is saved into the session first, so the pay tab has paybill
        // instructions to show.
        SessionManager.getInstance(app).saveConfig(new JSONObject(server.config.toString()));
        MainActivity activity = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("OPEN_TAB", "PAY"));
        waitUntil(() -> text(activity, R.id.tv_repay_outstanding_amount).equals("KSh 9,440"));
        assertEquals(server.config.getString("paybill_instructions"), text(activity, R.id.tv_paybill_instructions));
        // Two loads in a row, each answer replacing the rows rather than adding to them.
        for (int tabId : new int[]{R.id.nav_loans, R.id.nav_pay, R.id.nav_loans, R.id.nav_pay}) tab(activity, tabId);
        // The log text continues after each request, so 5 pieces means four payments requests.
        waitUntil(() -> serverLog.toString().split("GET /api/payments ").length == 5);
        // A half-second pause gives any late answer time to land before the rows are counted.
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.container_payments_list)).getChildCount());
    }

    @Test
    public void heroPayButtonPaysTheFullBalanceAndAPayTabWithoutALoanRefuses() throws Exception {
        MainActivity activity = openHome("0712345678", "1234");
        // The hero button pays the full 9,440 balance, so once confirmed the loan becomes CLOSED.
        click(activity, R.id.btn_hero_pay_mpesa);
        confirmStk();
        waitUntil(() -> "CLOSED".equals(loan(101).optString("status")));
        assertEquals("CUSTOMER", server.payments.get(server.payments.size() - 1).getString("source"));

        MainActivity noLoan = openTab("0722000111", "4321", R.id.nav_pay);
        // The clear-balance borrower has no loan, so the pay tab refuses with a toast.
        click(noLoan, R.id.btn_trigger_stk_push);
        assertEquals("No active loan found to repay.", waitForToast());
    }

    @Test
    public void manualConfirmationChecksTheCodeAndWaitsForHq() throws Exception {
        MainActivity activity = openTab("0712345678", "1234", R.id.nav_pay);
        EditText code = activity.findViewById(R.id.et_repay_mpesa_code);
        ((EditText) activity.findViewById(R.id.et_repay_custom_amount)).setText("1,500");
        // abc1234 is refused as a field error, while qx12345678 is accepted and stored uppercased,
        // QX12345678, as PENDING until HQ acts.
        code.setText("abc1234");
        click(activity, R.id.btn_repay_submit_confirmation);
        assertTrue(code.getError().toString().startsWith("Enter valid M-Pesa transaction code"));

        code.setText("qx12345678");
        click(activity, R.id.btn_repay_submit_confirmation);
        waitUntil(() -> text(activity, R.id.tv_payment_submit_status).startsWith("Payment submitted!"));
        JSONObject payment = server.payments.get(server.payments.size() - 1);
        assertEquals("QX12345678", payment.getString("mpesa_ref"));
        assertEquals("PENDING", payment.getString("status"));
        assertEquals(1500, payment.getDouble("amount"), 0);

        click(activity, R.id.btn_copy_paybill);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(activity, R.id.tv_paybill_number), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void paymentHistoryRowsAndTheReceiptPdf() throws Exception {
        MainActivity activity = openTab("0712345678", "1234", R.id.nav_pay);
        LinearLayout rows = activity.findViewById(R.id.container_payments_list);
        // History loads asynchronously. The three rows' chips read Pending HQ, Rejected and
        // Receipt in order, and only the Receipt chip is clicked.
        waitUntil(() -> rows.getChildCount() == 3);
        StringBuilder chips = new StringBuilder();
        TextView receipt = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView chip = rows.getChildAt(i).findViewById(R.id.tv_installment_status);
            chips.append(chip.getText()).append(',');
            if ("Receipt".contentEquals(chip.getText())) receipt = chip;
        }
        assertEquals("Pending HQ,Rejected,Receipt,", chips.toString());
        // Tapping Receipt writes receipts/receipt_501.pdf in the cache directory and opens it
        // through the app's FileProvider with ACTION_VIEW and the PDF MIME type.
        receipt.performClick();
        Intent view = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.example.fileprovider", view.getData().getAuthority());
        byte[] pdf = Files.readAllBytes(new File(app.getCacheDir(), "receipts/receipt_501.pdf").toPath());
        // ISO-8859-1 maps each byte to one char, so the header and the plain-text reference can be
        // searched in the raw bytes.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
        assertTrue(new String(pdf, "ISO-8859-1").contains("QKA1B2C3D4"));
    }

    @Test
    public void accountTabOpensItsScreensAndLogsOut() throws Exception {
        MainActivity activity = openTab("0712345678", "1234", R.id.nav_account);
        waitUntil(() -> text(activity, R.id.tv_profile_name).equals("Jane Wanjiru"));
        assertEquals("Limit KSh 30,000", text(activity, R.id.tv_profile_limit_badge));
        click(activity, R.id.item_profile_personal_details);
        assertEquals("Jane Wanjiru", expectStarted(ApplicantDetailsActivity.class).getStringExtra("EXTRA_NAME"));
        click(activity, R.id.item_profile_security);
        expectStarted(ChangePinActivity.class);
        click(activity, R.id.item_profile_help);
        expectStarted(SupportActivity.class);
        click(activity, R.id.item_profile_terms);
        assertTrue(dialogText(waitForDialog()).contains("processing fee"));

        // Logout ends the session at once and opens sign-in, while the server logout call is
        // waited for afterwards because it finishes asynchronously.
        click(activity, R.id.btn_profile_logout);
        press(waitForDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        expectStarted(SignInActivity.class);
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
        waitUntil(() -> serverLog.toString().contains("POST /api/auth/logout -> 200"));
    }

    @Test
    public void unreadNotificationsArePostedOnceAndMarkedRead() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The controller is built before sign-in but set up after it, so onCreate runs with a
        // session.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        signIn("0712345678", "1234");
        controller.setup();
        // Two notifications are posted for the unread items, and the server then marks them read.
        waitUntil(() -> shadowOf(manager).size() == 2);
        waitUntil(() -> server.notifications.get(2).optBoolean("is_read"));
        // Pause and resume query unread notifications again, and the count stays 2 because the
        // posted ones are already read.
        controller.pause().resume();
        waitUntil(() -> serverLog.toString().split("notifications\\?unread=1").length > 2);
        assertEquals(2, shadowOf(manager).size());
        assertTrue(server.notifications.get(1).getBoolean("is_read"));

        // The helpers post with their own ids, 2001 for the reminder and 2003 for disbursement,
        // formatting the amount into the text or title.
        NotificationHelper.showPaymentReminder(app, 9440, "2030-01-01");
        NotificationHelper.showDisbursementNotification(app, 5000, "LN-000700");
        assertTrue(shadowOf(manager).getNotification(2001).extras.getString("android.text").contains("KSh 9,440"));
        assertTrue(shadowOf(manager).getNotification(2003).extras.getString("android.title").contains("KSh 5,000"));
    }
}
