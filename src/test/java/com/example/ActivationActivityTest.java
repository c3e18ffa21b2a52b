/*
 * Robolectric tests of the account activation screen. Each fill call sets the identifier, code,
 * new PIN and confirm PIN, then presses submit. The tests read field errors, the error line or the
 * next started screen. The results depend on the server's accounts: one awaiting activation, whose
 * record is read back after a success, and one already active.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.example.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest extends AppTestBase {

    /**
     * Every call is a full submit attempt, so a test can fix one field at a time and submit again.
     */
    private static void fill(ActivationActivity activity, String identifier, String code, String pin, String confirm) {
        ((EditText) activity.findViewById(R.id.et_activation_identifier)).setText(identifier);
        ((EditText) activity.findViewById(R.id.et_activation_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_activation_new_pin)).setText(pin);
        ((EditText) activity.findViewById(R.id.et_activation_confirm_pin)).setText(confirm);
        click(activity, R.id.btn_activate_submit);
    }

    /**
     * Null means the field currently shows no error.
     */
    private static CharSequence error(ActivationActivity activity, int fieldId) {
        return ((EditText) activity.findViewById(fieldId)).getError();
    }

    @Test
    public void fieldChecksRunInOrderAndStopAtTheFirst() {
        ActivationActivity activity = launch(ActivationActivity.class);
        // All four values are invalid. Only the identifier gets an error and the code field stays
        // clear, which shows that validation stops at the first failure.
        fill(activity, "", "12", "1", "2");
        assertEquals("Enter your phone or agent code", error(activity, R.id.et_activation_identifier).toString());
        assertEquals(null, error(activity, R.id.et_activation_code));
        fill(activity, "0733000222", "12", "1", "2");
        assertEquals("Enter the 6-digit code from your email", error(activity, R.id.et_activation_code).toString());
        fill(activity, "0733000222", "482913", "1", "2");
        assertEquals("PIN must be exactly 4 digits", error(activity, R.id.et_activation_new_pin).toString());
        fill(activity, "0733000222", "482913", "1357", "1358");
        assertEquals("PINs do not match", error(activity, R.id.et_activation_confirm_pin).toString());
        // This input passes every local check, so the wrong code reaches the server. The answer
        // arrives asynchronously on the error line, hence the wait.
        fill(activity, "0733000222", "000000", "1357", "1357");
        waitUntil(() -> activity.findViewById(R.id.tv_activation_error).getVisibility() == View.VISIBLE);
        assertEquals("The activation code is not correct.", text(activity, R.id.tv_activation_error));
    }

    @Test
    public void activationSavesTheSessionAndOpensTheBorrowersHome() throws Exception {
        ActivationActivity activity = launch(ActivationActivity.class);
        fill(activity, "0733000222", "482913", "1357", "1357");
        expectStarted(MainActivity.class);
        assertTrue(SessionManager.getInstance(app).isLoggedIn());
        // A successful activation updates the server's record in place: the status becomes active
        // and the chosen PIN is stored.
        assertEquals("active", server.accounts.get("0733000222").getString("status"));
        assertEquals("1357", server.accounts.get("0733000222").getString("pin"));
    }

    @Test
    public void anActiveAccountIsSentToSignIn() {
        ActivationActivity activity = launch(ActivationActivity.class);
        // This identifier belongs to an account that is already active. The screen shows both a
        // dialog and its error line, and the dialog's positive button leads to sign-in.
        fill(activity, "0712345678", "123456", "1357", "1357");
        androidx.appcompat.app.AlertDialog dialog = waitForDialog();
        assertTrue(dialogText(dialog).startsWith("Already Activated"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_activation_error).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        expectStarted(SignInActivity.class);
    }
}
