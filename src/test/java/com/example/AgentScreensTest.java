/*
 * Robolectric tests that start the agent's reports, profile, drafts and applicant-details screens
 * straight from intents and drive them through the helpers of AppTestBase. Tests that need server
 * data first sign in against the LendingServer, then wait for the screen's lists or figures to
 * fill, because answers arrive from ApiClient's threads. Each test clicks, types into fields or
 * confirms dialogs. It then checks the screen's text, the toasts shown, the screens started next
 * and the records the server holds afterwards. The drafts test needs no sign-in: it shows only the
 * drafts it saves itself through DraftManager.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.example.data.Applicant;
import com.example.util.DraftManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent's screens that no button of the portal opens: they start from their intent. */
@RunWith(RobolectricTestRunner.class)
public class AgentScreensTest extends AppTestBase {

    @Test
    public void arrearsReportFiltersAndCollectsByStk() throws Exception {
        signIn("AG-1001", "2468");
        AgentReportsActivity activity = launch(AgentReportsActivity.class);
        // The report loads after launch, so the row count is polled rather than read once; the
        // test expects two overdue rows for this agent.
        waitUntil(() -> itemCount(activity, R.id.recycler_arrears_report) == 2);
        assertEquals("KSh 16,440", text(activity, R.id.tv_reports_total_arrears));
        assertEquals("2 Overdue Clients", text(activity, R.id.tv_reports_count_pill));
        // Each chip filters the same list: the recent chip is expected to leave a single row, and
        // the critical chip puts a different borrower at the top.
        click(activity, R.id.chip_arrears_recent);
        assertEquals("Kevin Otieno", text(row(activity, R.id.recycler_arrears_report, 0), R.id.tv_arrears_borrower_name));
        assertEquals(1, itemCount(activity, R.id.recycler_arrears_report));
        click(activity, R.id.chip_arrears_critical);
        assertEquals("Grace Akinyi", text(row(activity, R.id.recycler_arrears_report, 0), R.id.tv_arrears_borrower_name));
        ((EditText) activity.findViewById(R.id.et_reports_search)).setText("0799");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_arrears).getVisibility());
        // Switching back to all keeps the search text, so exactly one row still matches, and that
        // row is the one the STK prompt below is sent for.
        click(activity, R.id.chip_arrears_all);
        assertEquals(1, itemCount(activity, R.id.recycler_arrears_report));

        // The prompt's amount field is expected to be prefilled from this row's arrears, and
        // confirmStk fills the PIN and sends it.
        row(activity, R.id.recycler_arrears_report, 0).findViewById(R.id.btn_arrears_prompt_stk).performClick();
        assertEquals("4640", text(waitForDialog(), R.id.til_stk_amount));
        confirmStk();
        assertTrue(waitForToast().startsWith("Collection recorded! M-Pesa Ref: "));
        // The newest entry in the server's payment list is the collection just made. Its source
        // marks it as taken in the field, and the loan it paid off is expected to be closed.
        JSONObject payment = server.payments.get(server.payments.size() - 1);
        assertEquals("AGENT_FIELD_COLLECTION", payment.getString("source"));
        assertEquals("CLOSED", server.loans.get(2).getString("status"));

        // The test expects export to end in the failure toast, so this step covers the error path
        // and checks only the message prefix.
        click(activity, R.id.btn_reports_export_pdf);
        assertTrue(waitForToast().startsWith("Failed to generate PDF: "));
    }

    @Test
    public void agentProfileShowsKpisAndOpensItsScreens() throws Exception {
        signIn("AG-1001", "2468");
        // One empty draft is saved before launch so that the profile's local draft count reads
        // one.
        DraftManager.saveDraft(app, new DraftManager.Draft());
        AgentProfileActivity activity = launch(AgentProfileActivity.class);
        // The KPI figures arrive asynchronously, so polling stops once the registered count has
        // been shown, and the other figures are read directly after it.
        waitUntil(() -> text(activity, R.id.tv_kpi_registered).equals("5"));
        assertEquals("2", text(activity, R.id.tv_kpi_approved));
        assertEquals("1", text(activity, R.id.tv_kpi_active));
        assertEquals("1 draft saved locally", text(activity, R.id.tv_profile_drafts_count));
        assertEquals("Officer Code: AG-1001", text(activity, R.id.tv_agent_profile_code));
        // Each button starts one screen. expectStarted takes the next queued intent, so these
        // checks must follow the clicks in this same order.
        click(activity, R.id.btn_manage_drafts);
        expectStarted(AgentDraftsActivity.class);
        click(activity, R.id.btn_agent_change_pin);
        expectStarted(ChangePinActivity.class);
        click(activity, R.id.btn_agent_call_hq);
        expectStarted(SupportActivity.class);
        // Logout asks for confirmation first; the sign-in screen opens only after the positive
        // button is pressed.
        click(activity, R.id.btn_agent_profile_logout);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        expectStarted(SignInActivity.class);
    }

    @Test
    public void draftsListResumesDeletesAndClears() {
        DraftManager.Draft older = new DraftManager.Draft();
        older.fullName = "Older Draft";
        DraftManager.saveDraft(app, older);
        DraftManager.Draft newer = new DraftManager.Draft();
        newer.fullName = "Newer Draft";
        newer.idFrontFileId = 12;
        // Only the newer draft has its front ID file set, so its row shows front attached and back
        // missing; being saved later, it is expected in the first row.
        DraftManager.saveDraft(app, newer);
        AgentDraftsActivity activity = launch(AgentDraftsActivity.class);
        View first = row(activity, R.id.recycler_agent_drafts, 0);
        assertEquals("Newer Draft", text(first, R.id.tv_draft_name));
        assertEquals("ID Front: Attached", text(first, R.id.pill_draft_id_front));
        assertEquals("ID Back: Missing", text(first, R.id.pill_draft_id_back));

        // Deleting asks for confirmation. Afterwards only the older draft remains, and resuming it
        // passes that draft's draftId as the extra.
        first.findViewById(R.id.btn_draft_delete).performClick();
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, itemCount(activity, R.id.recycler_agent_drafts));
        row(activity, R.id.recycler_agent_drafts, 0).findViewById(R.id.btn_draft_resume).performClick();
        assertEquals(older.draftId, expectStarted(AgentOnboardingActivity.class).getStringExtra("RESUME_DRAFT_ID"));

        // A fresh instance of the screen is launched because the first one has already started
        // onboarding; clear-all, once confirmed, empties DraftManager and shows the empty layout.
        AgentDraftsActivity again = launch(AgentDraftsActivity.class);
        click(again, R.id.btn_drafts_clear_all);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DraftManager.getDraftCount(app));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_empty_drafts).getVisibility());
    }

    @Test
    public void applicantDossierShowsTheFileAndTakesTheFeeByStk() throws Exception {
        signIn("AG-1001", "2468");
        // The Applicant is built from a copy of the server's JSON, so the screen never holds the
        // server's own object. This first applicant's fee is already paid, so the STK flow ends in
        // the already-paid toast.
        Applicant applicant = Applicant.fromJson(new JSONObject(server.applicants.get(0).toString()));
        ApplicantDetailsActivity activity = launch(ApplicantDetailsActivity.class, new Intent(app, ApplicantDetailsActivity.class)
                .putExtra("EXTRA_APPLICANT", applicant).putExtra("EXTRA_STATUS", "Approved"));
        assertEquals("Grace Akinyi", text(activity, R.id.tv_detail_name));
        assertEquals("GA", text(activity, R.id.tv_detail_avatar_initials));
        assertEquals("Customer ID: APP-0011", text(activity, R.id.tv_detail_ref_id));
        assertEquals("Kisumu • Kondele", text(activity, R.id.et_detail_location));
        assertEquals("KSh 20,000", text(activity, R.id.et_detail_loan_amount));
        click(activity, R.id.btn_detail_call);
        // The call button starts an intent whose data is a tel: URI for the applicant's phone.
        assertEquals("tel:0788000666", waitForStarted().getData().toString());
        click(activity, R.id.btn_detail_stk);
        confirmStk();
        assertEquals("The registration fee is already paid.", waitForToast());
        // The third applicant has not paid, and this screen is launched without a status extra.
        Applicant unpaid = Applicant.fromJson(new JSONObject(server.applicants.get(2).toString()));
        ApplicantDetailsActivity dossier = launch(ApplicantDetailsActivity.class, new Intent(app, ApplicantDetailsActivity.class)
                .putExtra("EXTRA_APPLICANT", unpaid));
        click(dossier, R.id.btn_detail_stk);
        confirmStk();
        // waitForToast returns the latest toast, which is still the already-paid one, so the outer
        // waitUntil keeps polling until the confirmation toast replaces it; after that the server
        // records the fee as paid.
        waitUntil(() -> waitForToast().startsWith("M-Pesa STK push confirmed! Ref: "));
        assertEquals("PAID", server.applicants.get(2).getString("registration_fee_status"));

        // Without an Applicant extra the screen still fills from the name and national ID extras,
        // taking the avatar initials from the name.
        ApplicantDetailsActivity fromExtras = launch(ApplicantDetailsActivity.class, new Intent(app, ApplicantDetailsActivity.class)
                .putExtra("EXTRA_NAME", "Jane Wanjiru").putExtra("EXTRA_NATIONAL_ID", "28394821"));
        assertEquals("JW", text(fromExtras, R.id.tv_detail_avatar_initials));
        assertEquals("28394821", text(fromExtras, R.id.et_detail_national_id));
    }
}
