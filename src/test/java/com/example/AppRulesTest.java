/*
 * Tests of the rules held by SessionManager, DraftManager, Applicant and ImageCompressionHelper,
 * run under Robolectric with the fresh server and reset singletons that AppTestBase sets up. The
 * session tests move the main looper's clock to cross the background lock limit. They also write
 * preferences directly to reproduce a stored time from before a reboot. The draft and applicant
 * tests call the static helpers and check what they return. The photo test writes small JPEG
 * files, runs them through the compressor and decodes the returned bytes to check their size and
 * orientation.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;

import androidx.exifinterface.media.ExifInterface;

import com.example.data.Applicant;
import com.example.util.DraftManager;
import com.example.util.ImageCompressionHelper;
import com.example.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The rules that the jobs rest on, grouped by the class that holds them. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends AppTestBase {

    @Test
    public void sessionLocksOnlyAfterMoreThanTwoMinutesInTheBackground() {
        SessionManager session = SessionManager.getInstance(app);
        assertFalse(session.shouldLockApp());
        session.recordAppBackgrounded();
        // idleFor advances Robolectric's clock, which SystemClock.elapsedRealtime follows. Exactly
        // 120000 ms in the background does not lock, but one millisecond more does, so the limit
        // is strictly more than two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
        assertFalse(session.shouldLockApp());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(session.shouldLockApp());
        // After clearing, no lock is pending even though the background time had passed the limit.
        session.clearBackgroundLock();
        assertFalse(session.shouldLockApp());
        // A time recorded before a reboot is later than the restarted clock.
        app.getSharedPreferences("evaluate_secure_session", Context.MODE_PRIVATE).edit()
                .putLong("last_background_time", SystemClock.elapsedRealtime() + 60000).commit();
        // A stored time ahead of the current clock is expected to lock too; it is written straight
        // into the preferences file the session uses.
        assertTrue(session.shouldLockApp());
    }

    @Test
    public void logoutClearsTheSessionButKeepsIdentifierAndConfig() throws Exception {
        SessionManager session = SessionManager.getInstance(app);
        // A session, a config and a background time are all stored before logout, so the checks
        // below show what clearSessionAndRedirect removes and what it keeps.
        session.saveSession("token", "agent", "AG-1001", new JSONObject().put("full_name", "David Kamau"));
        session.saveConfig(new JSONObject().put("support_email", "help@acme-lending.example"));
        session.recordAppBackgrounded();
        session.clearSessionAndRedirect(app);
        assertFalse(session.isLoggedIn());
        assertFalse(session.isAgent());
        assertNull(session.getProfile());
        assertFalse(session.shouldLockApp());
        assertEquals("AG-1001", session.getIdentifier());
        assertEquals("help@acme-lending.example", session.getSupportEmail());
        Intent signIn = expectStarted(SignInActivity.class);
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK, which starts sign-in as a new
        // task with the old back stack removed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signIn.getFlags());
    }

    @Test
    public void aSessionTheServerHasEndedIsClearedAndSignInOpens() {
        // Only a token is stored, with no profile. Launching MainActivity is expected to find the
        // session ended, clear it, open sign-in and explain why in a toast.
        SessionManager.getInstance(app).saveSession("ended-token", "borrower", "0712345678", null);
        launch(MainActivity.class);
        expectStarted(SignInActivity.class);
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
        assertEquals("Your session has ended. Please sign in again.", waitForToast());
    }

    @Test
    public void draftsUpsertKeepFirstSaveOrderAndDeleteOrClear() {
        DraftManager.Draft first = new DraftManager.Draft();
        first.fullName = "First";
        DraftManager.saveDraft(app, first);
        DraftManager.Draft second = new DraftManager.Draft();
        second.fullName = "Second";
        DraftManager.saveDraft(app, second);
        first.fullName = "First, edited";
        // Saving the first draft again updates it under its own draftId rather than adding a
        // third. The list keeps first-save order with the later-created draft in front, so the
        // second draft stays at index 0.
        DraftManager.saveDraft(app, first);

        List<DraftManager.Draft> drafts = DraftManager.getAllDrafts(app);
        assertEquals(2, drafts.size());
        assertEquals("Second", drafts.get(0).fullName);
        assertEquals("First, edited", drafts.get(1).fullName);
        // The active draft id follows the most recent save, which here is the re-saved first
        // draft.
        assertEquals(first.draftId, DraftManager.getActiveDraftId(app));

        // Deleting a draft that is not active leaves the active id as it is; deleting the active
        // draft clears it to null.
        DraftManager.deleteDraft(app, second.draftId);
        assertEquals(first.draftId, DraftManager.getActiveDraftId(app));
        DraftManager.deleteDraft(app, first.draftId);
        assertNull(DraftManager.getActiveDraftId(app));
        assertEquals(0, DraftManager.getDraftCount(app));

        // clearAllDrafts removes both the drafts and the active id.
        DraftManager.saveDraft(app, new DraftManager.Draft());
        DraftManager.clearAllDrafts(app);
        assertNull(DraftManager.getLatestDraft(app));
        assertNull(DraftManager.getActiveDraftId(app));
    }

    @Test
    public void applicantFromJsonFallsBack() throws Exception {
        // With only an id, the reference is built as EC-A plus the id, giving EC-A7. Occupation
        // fills the business type and suggested_loan_amount the amount. Status defaults to
        // PENDING_APPROVAL, and with no files object the file ids stay 0.
        Applicant bare = Applicant.fromJson(new JSONObject().put("id", 7).put("occupation", "Tailor")
                .put("suggested_loan_amount", 9000));
        assertEquals("EC-A7", bare.reference);
        assertEquals("Tailor", bare.businessType);
        assertEquals(9000, bare.suggestedAmount, 0);
        assertEquals("PENDING_APPROVAL", bare.status);
        assertEquals(0, bare.idFrontFileId);
        // When both amounts are present suggested_limit wins, giving 12000 rather than 9000; the
        // file ids come from the nested files object.
        Applicant full = Applicant.fromJson(new JSONObject().put("suggested_limit", 12000).put("suggested_loan_amount", 9000)
                .put("files", new JSONObject().put("id_front", 3).put("mpesa_statement", 5)));
        assertEquals(12000, full.suggestedAmount, 0);
        assertEquals(3, full.idFrontFileId);
        assertEquals(5, full.mpesaStatementFileId);
        // A null JSON object yields a null Applicant rather than an exception.
        assertNull(Applicant.fromJson(null));
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a quality-90 JPEG in the cache
     * directory. The file is named by its size, so two calls with the same size overwrite one
     * file.
     */
    private File jpeg(int width, int height, String orientation) throws Exception {
        File file = new File(app.getCacheDir(), width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is added after the JPEG exists, because ExifInterface edits a file
        // already written; passing null leaves the file with no tag.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosShrinkToTheLimitAndTurnUprightByExif() throws Exception {
        // Native graphics mode makes decoding and scaling real, so the sizes checked are true
        // pixel sizes. A 3000 by 2000 image is scaled so its longer side is 1280: 2000 × 1280 /
        // 3000 = 853.3, kept as 853.
        byte[] large = ImageCompressionHelper.compressImageToBytes(app, jpeg(3000, 2000, null).getAbsolutePath());
        Bitmap shrunk = BitmapFactory.decodeByteArray(large, 0, large.length);
        assertEquals(1280, shrunk.getWidth());
        assertEquals(853, shrunk.getHeight());

        // A 400 by 200 image tagged ROTATE_90 is already within the limit, so it is only turned,
        // and its width and height swap to 200 by 400.
        byte[] turned = ImageCompressionHelper.compressImageToBytes(app,
                jpeg(400, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)).getAbsolutePath());
        Bitmap upright = BitmapFactory.decodeByteArray(turned, 0, turned.length);
        assertEquals(200, upright.getWidth());
        assertEquals(400, upright.getHeight());

        // A path with no file behind it yields null instead of bytes.
        assertNull(ImageCompressionHelper.compressImageToBytes(app, new File(app.getCacheDir(), "none.jpg").getAbsolutePath()));
    }
}
