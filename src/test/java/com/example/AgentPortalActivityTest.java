/*
 * Robolectric tests of the agent portal. open signs in as an agent, launches AgentPortalActivity
 * and waits until the customer table and the overdue count have loaded from the server. The tests
 * then switch tabs through the bottom navigation and tap rows, chips and buttons. They check the
 * dashboard figures, the table's columns, filters and search, device drafts at the head of the
 * table, a refetch on resume, and locking after two minutes away. They also check the arrears
 * report with its call, STK and export actions, and the profile tab's actions.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.example.data.Applicant;
import com.example.util.DraftManager;
import com.example.util.SessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AgentPortalActivityTest extends AppTestBase {

    /**
     * Accepts 5 or 6 rows because a draft saved on the device adds one row to the five server
     * customers.
     */
    private AgentPortalActivity open() throws Exception {
        signIn("AG-1001", "2468");
        AgentPortalActivity activity = launch(AgentPortalActivity.class);
        waitUntil(() -> text(activity, R.id.tv_table_records_count).startsWith("Showing 5 of 5")
                || text(activity, R.id.tv_table_records_count).startsWith("Showing 6 of 6"));
        // Also waits for the arrears data, so the reports and dashboard figures are ready before a
        // test starts.
        waitUntil(() -> text(activity, R.id.tv_rep_overdue_count).equals("2 delinquent clients"));
        return activity;
    }

    /**
     * Selecting the item runs the navigation listener, just as a tap would.
     */
    private static void tab(AgentPortalActivity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.agent_bottom_navigation)).setSelectedItemId(itemId);
    }

    /**
     * Matches on the customer id column and fails the test when no row has that id.
     */
    private static View customerRow(AgentPortalActivity activity, String customerId) {
        LinearLayout rows = activity.findViewById(R.id.layout_table_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text(row, R.id.tv_col_customer_id).equals(customerId)) return row;
        }
        throw new AssertionError("No row " + customerId);
    }

    /**
     * Each child of the layout is one displayed row.
     */
    private static int rows(AgentPortalActivity activity, int layoutId) {
        return ((LinearLayout) activity.findViewById(layoutId)).getChildCount();
    }

    @Test
    public void dashboardFiguresComeFromTheAgentsApplicantsAndLoans() throws Exception {
        AgentPortalActivity activity = open();
        waitUntil(() -> text(activity, R.id.tv_dash_stat_total).equals("5"));
        // Two approved applicants out of five gives 2 / 5 = 40.0%.
        assertEquals("40.0%", text(activity, R.id.tv_dash_stat_approval_rate));
        assertEquals("KSh 1,000", text(activity, R.id.tv_dash_stat_commission));
        assertEquals("KSh 23,000", text(activity, R.id.tv_dash_stat_disbursed));
        assertEquals("David Kamau", text(activity, R.id.tv_dash_agent_name));
        assertEquals("Field Agent: AG-1001 | Nairobi West", text(activity, R.id.tv_dash_agent_badge));
        // The shortcut card switches to the reports view and hides the dashboard.
        click(activity, R.id.card_shortcut_reports);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_agent_reports).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_agent_dashboard).getVisibility());
    }

    @Test
    public void customerRowsShowKycAndStatementFromTheUploadedFiles() throws Exception {
        AgentPortalActivity activity = open();
        View approved = customerRow(activity, "APP-0011");
        assertEquals("Verified", text(approved, R.id.tv_col_kyc_badge));
        assertEquals("M-Pesa", text(approved, R.id.tv_col_source_statement));
        assertEquals("KSh 200 paid", text(approved, R.id.tv_col_fee_status));
        assertEquals("Bank", text(customerRow(activity, "APP-0012"), R.id.tv_col_source_statement));
        View incomplete = customerRow(activity, "APP-0014");
        assertEquals("Pending", text(incomplete, R.id.tv_col_kyc_badge));
        assertEquals("Incomplete", text(incomplete, R.id.tv_col_account_status));

        // Tapping a row opens the details screen, with the applicant passed as a Serializable
        // extra.
        approved.performClick();
        Applicant applicant = (Applicant) expectStarted(ApplicantDetailsActivity.class).getSerializableExtra("EXTRA_APPLICANT");
        assertEquals("Grace Akinyi", applicant.fullName);
    }

    @Test
    public void statusChipsAndSearchFilterTheTable() throws Exception {
        AgentPortalActivity activity = open();
        tab(activity, R.id.nav_agent_customers);
        // The approved, pending, incomplete and rejected counts, 2 + 1 + 1 + 1, add up to the 5
        // shown under All. There are no drafts.
        int[][] chips = {{R.id.chip_filter_approved, 2}, {R.id.chip_filter_pending, 1}, {R.id.chip_filter_incomplete, 1},
                {R.id.chip_filter_rejected, 1}, {R.id.chip_filter_drafts, 0}, {R.id.chip_filter_all, 5}};
        for (int[] chip : chips) {
            click(activity, chip[0]);
            assertEquals(chip[1], rows(activity, R.id.layout_table_rows));
        }
        click(activity, R.id.chip_filter_drafts);
        // An empty filter result names the filter's status in the message.
        assertEquals("No records found matching filter 'DRAFT'", text(activity, R.id.tv_table_empty_message));
        click(activity, R.id.chip_filter_all);
        ((EditText) activity.findViewById(R.id.et_table_search)).setText("WAMBUI");
        assertEquals(1, rows(activity, R.id.layout_table_rows));
        assertEquals("Showing 1 of 5 customers (0 offline drafts)", text(activity, R.id.tv_table_records_count));
        ((EditText) activity.findViewById(R.id.et_table_search)).setText("0722 ");
        assertEquals("Daniel Mwangi", text(activity.findViewById(R.id.layout_table_rows), R.id.tv_col_customer_name));
        click(activity, R.id.btn_table_search_clear);
        assertEquals(5, rows(activity, R.id.layout_table_rows));
    }

    @Test
    public void devicesDraftsLeadTheTableAndResumeByTheirId() throws Exception {
        // The draft is saved before the portal opens, so it is part of the first load.
        DraftManager.Draft draft = new DraftManager.Draft();
        draft.fullName = "Halima Yusuf";
        DraftManager.saveDraft(app, draft);
        AgentPortalActivity activity = open();
        View first = ((LinearLayout) activity.findViewById(R.id.layout_table_rows)).getChildAt(0);
        assertEquals("Halima Yusuf", text(first, R.id.tv_col_customer_name));
        assertEquals("Draft", text(first, R.id.tv_col_account_status));
        // The count includes the draft, reported separately as offline drafts.
        assertEquals("Showing 6 of 6 customers (1 offline drafts)", text(activity, R.id.tv_table_records_count));
        // The row's action button resumes that draft by passing its draftId.
        first.findViewById(R.id.btn_col_action).performClick();
        assertEquals(draft.draftId, expectStarted(AgentOnboardingActivity.class).getStringExtra("RESUME_DRAFT_ID"));
    }

    @Test
    public void returningRefetchesTheCustomersAndAfterTwoMinutesAwayLocks() throws Exception {
        signIn("AG-1001", "2468");
        ActivityController<AgentPortalActivity> portal = Robolectric.buildActivity(AgentPortalActivity.class).setup();
        waitUntil(() -> text(portal.get(), R.id.tv_table_records_count).startsWith("Showing 5 of 5"));
        portal.pause();
        // A copy of another applicant with a new id and reference is added while the portal is
        // paused. The next resume must fetch it again, so the count goes from 5 to 6.
        server.applicants.add(new JSONObject(server.applicants.get(2).toString()).put("id", 16).put("reference", "APP-0016"));
        portal.resume();
        waitUntil(() -> text(portal.get(), R.id.tv_table_records_count).startsWith("Showing 6 of 6"));
        portal.pause();
        // 121 seconds is just over two minutes away, so resuming starts PinLockActivity with
        // APP_LOCK set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        portal.resume();
        assertTrue(expectStarted(PinLockActivity.class).getBooleanExtra("APP_LOCK", false));
    }

    @Test
    public void reportsTabListsArrearsSearchesAndReportsAFailedExport() throws Exception {
        AgentPortalActivity activity = open();
        tab(activity, R.id.nav_agent_reports);
        assertEquals("KSh 16,440", text(activity, R.id.tv_rep_total_arrears));
        // Two loans are in arrears, totalling KSh 16,440.
        assertEquals(2, rows(activity, R.id.layout_rep_loans_list));
        ((EditText) activity.findViewById(R.id.et_rep_search)).setText("kevin");
        assertEquals(1, rows(activity, R.id.layout_rep_loans_list));
        View kevin = ((LinearLayout) activity.findViewById(R.id.layout_rep_loans_list)).getChildAt(0);
        assertEquals("12 Days Overdue", text(kevin, R.id.tv_arrears_days_pill));
        assertEquals("KSh 4,640", text(kevin, R.id.tv_arrears_total_balance));
        kevin.findViewById(R.id.btn_arrears_call).performClick();
        // The call button opens the dialer with the borrower's number.
        assertEquals("tel:0799000777", waitForStarted().getData().toString());
        kevin.findViewById(R.id.btn_arrears_prompt_stk).performClick();
        confirmStk();
        assertEquals("STK prompt sent to borrower!", waitForToast());
        // The collection is recorded as a payment whose source is an agent field collection.
        assertEquals("AGENT_FIELD_COLLECTION", server.payments.get(server.payments.size() - 1).getString("source"));
        // The total falls by the loan's whole balance: 16,440 - 4,640 = 11,800.
        waitUntil(() -> text(activity, R.id.tv_rep_total_arrears).equals("KSh 11,800"));

        click(activity, R.id.btn_reports_export_pdf);
        // Export fails in this test environment, and the failure is reported as a toast.
        assertTrue(waitForToast().startsWith("Failed to generate PDF: "));
    }

    @Test
    public void profileTabShowsCommissionAndOpensItsScreens() throws Exception {
        AgentPortalActivity activity = open();
        tab(activity, R.id.nav_agent_profile);
        waitUntil(() -> text(activity, R.id.tv_prof_commission_val).equals("KSh 1,000"));
        // No drafts are stored on the device in this test.
        assertEquals("0 drafts stored safely on this device", text(activity, R.id.tv_prof_drafts_summary));
        assertEquals("DA", text(activity, R.id.tv_prof_avatar_initial));
        assertEquals("0700111222", text(activity, R.id.tv_prof_phone));
        assertEquals("23456789", text(activity, R.id.tv_prof_national_id));
        click(activity, R.id.btn_prof_withdraw);
        AlertDialog withdraw = waitForDialog();
        // The withdraw dialog quotes the commission and the agent's M-Pesa number.
        assertTrue(dialogText(withdraw).contains("commission of KSh 1,000 will be paid directly to M-Pesa 0700111222."));
        press(withdraw, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Payout request submitted to HQ Finance!", waitForToast());
        click(activity, R.id.btn_prof_change_pin);
        expectStarted(ChangePinActivity.class);
        click(activity, R.id.btn_prof_call_hq);
        expectStarted(SupportActivity.class);
        // Manage drafts switches to the customers view with the drafts filter applied.
        click(activity, R.id.btn_prof_manage_drafts);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_agent_customers).getVisibility());
        assertEquals("No records found matching filter 'DRAFT'", text(activity, R.id.tv_table_empty_message));
        tab(activity, R.id.nav_agent_profile);
        // Confirming logout opens sign-in and leaves no stored session.
        click(activity, R.id.btn_prof_logout);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        expectStarted(SignInActivity.class);
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
    }
}
