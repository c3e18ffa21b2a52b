/*
 * Exercises PinLockActivity against the server. A correct 4-digit PIN must open the home screen
 * for the account's role, wrong PINs count down to a lock, and each refused account status gets
 * its own dialog or screen. The forgot-PIN dialogs must request a code and reset the PIN, and
 * biometrics must need a session. Digits are entered by clicking keypad buttons, and any result
 * that depends on a server reply is awaited before it is asserted. The last test steps
 * MainActivity through pause and resume on Robolectric's main looper clock to reach the app lock.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.example.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PinLockActivityTest extends AppTestBase {

    /**
     * Ordered by digit value, so KEYS[d] is the keypad button for digit d; enterPin depends on
     * this order.
     */
    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};

    /**
     * Each screen under test gets the phone number or agent code as the IDENTIFIER extra, the same
     * key the sign-in test reads from the started PIN screen.
     */
    private PinLockActivity open(String identifier) {
        return launch(PinLockActivity.class, new Intent(app, PinLockActivity.class).putExtra("IDENTIFIER", identifier));
    }

    private static void enterPin(PinLockActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Subtracting '0' turns a character into its digit, e.g. '7' into 7; a character other
            // than 0-9 falls outside KEYS and throws.
            click(activity, KEYS[digit - '0']);
        }
    }

    @Test
    public void fourDigitsSignInAndOpenTheRolesHome() {
        // A phone number must lead to MainActivity with a logged-in session, and the agent code
        // AG-1001 to AgentPortalActivity with an agent session.
        enterPin(open("0712345678"), "1234");
        expectStarted(MainActivity.class);
        assertTrue(SessionManager.getInstance(app).isLoggedIn());
        enterPin(open("AG-1001"), "2468");
        expectStarted(AgentPortalActivity.class);
        assertTrue(SessionManager.getInstance(app).isAgent());
    }

    @Test
    public void wrongPinsCountDownToALock() {
        PinLockActivity activity = open("0712345678");
        enterPin(activity, "9999");
        // The error appears only after the login reply comes back, so the test waits for it
        // instead of checking at once.
        waitUntil(() -> activity.findViewById(R.id.tv_pin_error).getVisibility() == View.VISIBLE);
        // The server allows five tries and lowers attempts_left on each wrong PIN, so the first
        // miss reports 5 - 1 = 4.
        assertEquals("Wrong PIN. (4 attempts left)", text(activity, R.id.tv_pin_error));
        // Misses two to four report 3, 2 and 1, the last with the singular "attempt".
        for (String left : new String[]{"(3 attempts left)", "(2 attempts left)", "(1 attempt left)"}) {
            enterPin(activity, "9999");
            waitUntil(() -> text(activity, R.id.tv_pin_error).endsWith(left));
        }
        // The fifth miss takes attempts_left to 0, which the server answers with 423
        // TOO_MANY_ATTEMPTS instead of a count; the app must show it as the Account Locked dialog.
        enterPin(activity, "9999");
        assertTrue(dialogText(waitForDialog()).startsWith("Account Locked"));
    }

    @Test
    public void eachAccountStatusGetsItsOwnResult() {
        // The server refuses pending_review, rejected and any other inactive status with 403
        // PENDING_REVIEW, REJECTED and ACCOUNT_SUSPENDED, and an unknown identifier with 404
        // ACCOUNT_NOT_FOUND; each must get its own dialog title.
        String[][] cases = {{"0744000333", "Application Pending Review"}, {"0755000444", "Application Declined"},
                {"0766000555", "Account Suspended"}, {"0700000000", "Account Not Found"}};
        for (String[] c : cases) {
            enterPin(open(c[0]), "1111");
            AlertDialog dialog = waitForDialog();
            assertTrue(dialogText(dialog).startsWith(c[1]));
            dialog.dismiss();
        }
        // A not-yet-activated account gets NEEDS_ACTIVATION, which must open ActivationActivity
        // with the same identifier instead of a dialog.
        enterPin(open("0733000222"), "1111");
        assertEquals("0733000222", expectStarted(ActivationActivity.class).getStringExtra("IDENTIFIER"));

        enterPin(open("0744000333"), "1111");
        // The pending-review dialog's positive button must start an intent for a tel: number.
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:+254 700 000 000", waitForStarted().getData().toString());
    }

    /** The last reset code the stand-in printed, where the real system e-mails it. */
    private String resetCode() {
        // Every match is scanned and the final one kept, because each forgot-PIN request replaces
        // the server's stored code and only the newest is accepted; null until a code for
        // 0712345678 has been logged.
        Matcher code = Pattern.compile("PIN reset code for 0712345678: (\\d{6})").matcher(serverLog.toString());
        String last = null;
        while (code.find()) last = code.group(1);
        return last;
    }

    @Test
    public void forgotPinSendsACodeAndResetsThePin() {
        PinLockActivity activity = open("0712345678");
        click(activity, R.id.btn_forgot_pin);
        AlertDialog ask = waitForDialog();
        // An unknown number gets ACCOUNT_NOT_FOUND. Its message must show as a toast while the
        // request dialog stays the latest one, so no reset dialog opens.
        dialogFields(ask).get(0).setText("0700000999");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("No account uses this phone number or agent code.", waitForToast());
        assertEquals(ask, ShadowDialog.getLatestDialog());

        click(activity, R.id.btn_forgot_pin);
        ask = waitForDialog();
        // The second request dialog must come prefilled with the identifier the screen was opened
        // with.
        assertEquals("0712345678", dialogFields(ask).get(0).getText().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> resetCode() != null);
        String first = resetCode();

        AlertDialog reset = waitForDialog();
        List<EditText> fields = dialogFields(reset);
        fields.get(0).setText(first);
        fields.get(1).setText("8642");
        // The code is right but the new PIN and its confirmation differ, so the reset must be
        // refused with a toast.
        fields.get(2).setText("8643");
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid code or PIN mismatch.", waitForToast());

        click(activity, R.id.btn_forgot_pin);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        // A second request logs a second code. Two occurrences of the phrase split the log into
        // three pieces, so the wait ends once that code is there.
        waitUntil(() -> serverLog.toString().split("PIN reset code").length == 3);
        reset = waitForDialog();
        fields = dialogFields(reset);
        // The second request replaced the first code on the server, so the latest code is the one
        // entered.
        fields.get(0).setText(resetCode());
        fields.get(1).setText("8642");
        fields.get(2).setText("8642");
        press(reset, DialogInterface.BUTTON_POSITIVE);
        expectStarted(SignInActivity.class);
        // The server's own account record must now hold the new PIN.
        assertEquals("8642", server.accounts.get("0712345678").optString("pin"));
    }

    @Test
    public void biometricsNeedASignedInSession() {
        PinLockActivity activity = open("0712345678");
        click(activity, R.id.btn_key_biometric);
        // Without a signed-in session the biometric key only shows a toast and must not add the
        // prompt's fragment.
        assertEquals("Please enter your 4-digit PIN first.", waitForToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }

    @Test
    public void afterTwoMinutesAwayHomeOpensTheLockWhoseBiometricPromptUnlocks() throws Exception {
        signIn("0712345678", "1234");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause();
        // Sixty seconds away is the first leg. Anything started by the resume after it is cleared,
        // so only the next resume's start is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        home.resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        home.pause();
        // 121 seconds away, just over two minutes, must make resume start PinLockActivity with the
        // APP_LOCK extra set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        home.resume();
        Intent lock = expectStarted(PinLockActivity.class);
        assertTrue(lock.getBooleanExtra("APP_LOCK", false));

        PinLockActivity activity = launch(PinLockActivity.class, lock);
        // Opened for APP_LOCK, the lock screen must show the biometric prompt by itself, which
        // adds its fragment under this tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        // The device's sensor is not here: report a recognised finger the way the prompt does.
        BiometricViewModel prompt = new ViewModelProvider(activity).get(BiometricViewModel.class);
        // getClientCallback and the AuthenticationResult constructor are not public, so reflection
        // reaches them; if androidx.biometric renames either, this test throws.
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        BiometricPrompt.AuthenticationCallback client = (BiometricPrompt.AuthenticationCallback) callback.invoke(prompt);
        assertNotNull(client);
        // No crypto object is involved, so null is passed with the biometric result type; success
        // must open MainActivity.
        client.onAuthenticationSucceeded(result.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        expectStarted(MainActivity.class);
    }
}
