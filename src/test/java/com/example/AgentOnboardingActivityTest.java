/*
 * Robolectric tests of the agent's applicant onboarding form. They sign in as an agent, fill the
 * customer and guarantor fields and answer each KYC camera launch with a JPEG written to the cache
 * directory. They then check the order of the form checks, submission and the registration fee
 * paid through the STK dialog against server.applicants, and a fee that fails. They also cover
 * offline drafts kept by DraftManager and resubmission of an applicant sent back with a note.
 * Native graphics mode lets the test create and compress real bitmaps.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.example.data.Applicant;
import com.example.util.DraftManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentOnboardingActivityTest extends AppTestBase {

    /**
     * Kept by readyToSubmit so a test can pause the same activity later and trigger its pause-time
     * behaviour.
     */
    private ActivityController<AgentOnboardingActivity> controller;

    private static void type(Activity activity, int fieldId, String value) {
        ((EditText) activity.findViewById(fieldId)).setText(value);
    }

    /**
     * Converted to a String, or null when no error is set, so assertEquals and startsWith can be
     * used directly.
     */
    private static String error(Activity activity, int fieldId) {
        CharSequence error = ((EditText) activity.findViewById(fieldId)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Fills the six required fields with a guarantor phone that differs from the customer's. The
     * second guarantor is left blank.
     */
    private static void fillForm(Activity activity) {
        type(activity, R.id.et_onboard_name, "Halima Yusuf");
        type(activity, R.id.et_onboard_phone, "0711000999");
        type(activity, R.id.et_onboard_email, "halima@example.com");
        type(activity, R.id.et_onboard_national_id, "33445566");
        type(activity, R.id.et_guarantor_name, "Omar Yusuf");
        type(activity, R.id.et_guarantor_phone, "0711000888");
    }

    /** Answers the KYC camera screen that the button opens with a photo, as "Use photo" does. */
    private void capture(Activity activity, int buttonId, String docType) throws Exception {
        // The button must start KycCameraActivity for a result. The assertion fails if any other
        // screen is launched.
        click(activity, buttonId);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KycCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // A 400x300 JPEG at quality 90, named after the document type, so each capture gets its
        // own file.
        File photo = new File(app.getCacheDir(), docType + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the document type and the file's absolute path under EXTRA_IMAGE_URI.
        // It is a plain path, not a content URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_DOC_TYPE", docType).putExtra("EXTRA_IMAGE_URI", photo.getAbsolutePath()));
    }

    /**
     * Returns a form that is complete with all three photos uploaded. The statuses change only
     * after the uploads are answered, so the helper polls all three lines.
     */
    private AgentOnboardingActivity readyToSubmit() throws Exception {
        signIn("AG-1001", "2468");
        // Built through a controller instead of launch so that tests can pause this activity
        // afterwards.
        controller = org.robolectric.Robolectric.buildActivity(AgentOnboardingActivity.class).setup();
        AgentOnboardingActivity activity = controller.get();
        fillForm(activity);
        capture(activity, R.id.btn_capture_id_front, "id_front");
        capture(activity, R.id.btn_capture_id_back, "id_back");
        capture(activity, R.id.btn_capture_selfie, "selfie");
        waitUntil(() -> text(activity, R.id.tv_selfie_status).equals("Live applicant selfie holding ID uploaded")
                && text(activity, R.id.tv_id_back_status).startsWith("Back ID photo verified")
                && text(activity, R.id.tv_id_front_status).startsWith("Front ID photo verified"));
        return activity;
    }

    /**
     * Submissions are appended to the list, so after a submit the last entry is the new applicant.
     */
    private JSONObject newestApplicant() {
        return server.applicants.get(server.applicants.size() - 1);
    }

    @Test
    public void formChecksRunInOrder() throws Exception {
        signIn("AG-1001", "2468");
        AgentOnboardingActivity activity = launch(AgentOnboardingActivity.class);
        // With every field empty, only the first check, the customer name, reports an error.
        click(activity, R.id.btn_submit_applicant);
        assertEquals("Customer legal full name is required", error(activity, R.id.et_onboard_name));
        fillForm(activity);
        type(activity, R.id.et_onboard_email, "halima.example.com");
        click(activity, R.id.btn_submit_applicant);
        assertTrue(error(activity, R.id.et_onboard_email).startsWith("Valid email is required"));
        fillForm(activity);
        // The guarantor's phone equals the customer's phone, which is refused.
        type(activity, R.id.et_guarantor_phone, "0711000999");
        click(activity, R.id.btn_submit_applicant);
        assertEquals("Guarantor phone must differ from customer phone", error(activity, R.id.et_guarantor_phone));
        fillForm(activity);
        // Setting the second guarantor's phone equal to the first guarantor's is refused as well.
        type(activity, R.id.et_guarantor2_phone, "0711000888");
        click(activity, R.id.btn_submit_applicant);
        assertEquals("2nd Guarantor must have a distinct phone number", error(activity, R.id.et_guarantor2_phone));
        // A blank second guarantor is accepted. The form then passes and is stopped by the missing
        // front ID photo, reported as a toast.
        type(activity, R.id.et_guarantor2_phone, "");
        click(activity, R.id.btn_submit_applicant);
        assertEquals("Please capture and upload Front ID photo", waitForToast());
        // The server still holds only its five initial applicants, so none of these attempts
        // posted anything.
        assertEquals(5, server.applicants.size());
    }

    @Test
    public void onboardingUploadsTheKycFilesSubmitsAndTakesTheFee() throws Exception {
        AgentOnboardingActivity activity = readyToSubmit();
        // The statement comes from the device's file picker.
        click(activity, R.id.btn_upload_supportive_doc);
        AlertDialog source = waitForDialog();
        // The item at index 1 of the source chooser opens the device picker, answered below with a
        // file URI.
        source.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        File statement = new File(app.getCacheDir(), "statement.pdf");
        try (FileOutputStream out = new FileOutputStream(statement)) {
            // The file's bytes start with a PDF header.
            out.write("%PDF-1.4 statement".getBytes("ISO-8859-1"));
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(statement)));
        // The status line only reads "uploaded" once the server has answered with a file number.
        waitUntil(() -> text(activity, R.id.tv_supportive_doc_status).startsWith("Statement / document uploaded (#"));

        click(activity, R.id.btn_submit_applicant);
        AlertDialog submitted = waitForDialog();
        JSONObject applicant = newestApplicant();
        // The dialog title carries the reference the server gave the newest applicant.
        assertTrue(dialogText(submitted).startsWith("Application Submitted (" + applicant.getString("reference") + ")"));
        assertEquals("PENDING_APPROVAL", applicant.getString("status"));
        // Four files were stored: both ID sides, the selfie and the statement.
        assertEquals(4, applicant.getJSONObject("files").length());
        // Accepting the dialog starts the registration fee, which confirmStk answers in the STK
        // dialog.
        press(submitted, DialogInterface.BUTTON_POSITIVE);
        confirmStk();
        assertTrue(waitForToast().startsWith("Registration fee confirmed! Ref: "));
        assertEquals("PAID", applicant.getString("registration_fee_status"));
        assertTrue(activity.isFinishing());
        // After a finished submission, pausing and reopening the form shows an empty name field.
        // This contrasts with the draft test, where a pause restores the fields.
        controller.pause();
        assertEquals("", text(launch(AgentOnboardingActivity.class), R.id.et_onboard_name));
    }

    @Test
    public void aRefusedRegistrationFeeShowsTheError() throws Exception {
        AgentOnboardingActivity activity = readyToSubmit();
        click(activity, R.id.btn_submit_applicant);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        // The server stops after the applicant is stored, so only the fee request fails. The fee
        // stays PENDING, yet the screen still finishes.
        server.stop();
        confirmStk();
        assertEquals("Check your connection and try again.", waitForToast());
        assertEquals("PENDING", newestApplicant().getString("registration_fee_status"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draftsAreSavedRestoredAndResumed() throws Exception {
        signIn("AG-1001", "2468");
        ActivityController<AgentOnboardingActivity> first = org.robolectric.Robolectric.buildActivity(AgentOnboardingActivity.class).setup();
        fillForm(first.get());
        // Pausing alone saves the filled form, and the next launch restores it.
        first.pause();
        AgentOnboardingActivity restored = launch(AgentOnboardingActivity.class);
        assertEquals("Halima Yusuf", text(restored, R.id.et_onboard_name));

        click(restored, R.id.btn_save_onboard_draft);
        assertTrue(dialogText(waitForDialog()).startsWith("Draft Saved Locally"));
        DraftManager.Draft saved = DraftManager.getLatestDraft(app);
        assertEquals("0711000999", saved.phone);
        // Marking the draft's front ID as uploaded and saving it lets the resumed form show that
        // photo as done without a new capture.
        saved.idFrontFileId = 9;
        DraftManager.saveDraft(app, saved);

        // RESUME_DRAFT_ID selects the draft by its id instead of the latest one.
        AgentOnboardingActivity resumed = launch(AgentOnboardingActivity.class,
                new Intent(app, AgentOnboardingActivity.class).putExtra("RESUME_DRAFT_ID", saved.draftId));
        assertEquals("Halima Yusuf", text(resumed, R.id.et_onboard_name));
        assertEquals("Front ID photo verified & uploaded", text(resumed, R.id.tv_id_front_status));
    }

    @Test
    public void resubmissionPrefillsShowsHqsNoteAndPostsToTheApplicant() throws Exception {
        signIn("AG-1001", "2468");
        // Index 3 is an applicant that was sent back with a request note. The JSON round trip
        // gives the activity its own Applicant, separate from the server's record.
        JSONObject sentBack = server.applicants.get(3);
        Applicant applicant = Applicant.fromJson(new JSONObject(sentBack.toString()));
        AgentOnboardingActivity activity = launch(AgentOnboardingActivity.class,
                new Intent(app, AgentOnboardingActivity.class).putExtra("RESUBMIT_APPLICANT", applicant));
        // The sent-back note is shown first, and the form is prefilled from the applicant.
        AlertDialog note = waitForDialog();
        assertTrue(dialogText(note).contains("The ID back photo is blurred."));
        note.dismiss();
        assertEquals("Daniel Mwangi", text(activity, R.id.et_onboard_name));
        type(activity, R.id.et_agent_notes, "Retook the ID back.");
        click(activity, R.id.btn_submit_applicant);
        assertTrue(dialogText(waitForDialog()).startsWith("Application Submitted (APP-0014)"));
        // The server's record is updated in place: the status is back to pending approval, the new
        // agent notes are stored and the request note is removed.
        assertEquals("PENDING_APPROVAL", sentBack.getString("status"));
        assertEquals("Retook the ID back.", sentBack.getString("agent_notes"));
        assertFalse(sentBack.has("info_request_note"));
    }
}
