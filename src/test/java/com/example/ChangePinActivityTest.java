/*
 * Drives ChangePinActivity through its three PIN fields and save button for a signed-in account,
 * and checks both the screen and the PIN stored on the server. A mismatched confirmation is caught
 * as a field error. A wrong current PIN is refused with the server's message as a toast, and the
 * stored PIN is left unchanged.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePinActivityTest extends AppTestBase {

    /**
     * All three fields are set before save is tapped, so each call is one complete attempt that
     * overwrites the previous input.
     */
    private void fill(ChangePinActivity activity, String current, String next, String confirm) {
        ((EditText) activity.findViewById(R.id.et_pin_current)).setText(current);
        ((EditText) activity.findViewById(R.id.et_pin_new)).setText(next);
        ((EditText) activity.findViewById(R.id.et_pin_confirm)).setText(confirm);
        click(activity, R.id.btn_pin_save);
    }

    @Test
    public void aRefusedChangeShowsTheServersMessageAndStays() throws Exception {
        signIn("0712345678", "1234");
        ChangePinActivity activity = launch(ChangePinActivity.class);
        fill(activity, "9999", "5678", "5678");
        assertEquals("The current PIN is not correct.", waitForToast());
        assertFalse(activity.isFinishing());
        assertEquals("1234", server.accounts.get("0712345678").getString("pin"));
    }

    @Test
    public void checksThePinsThenChangesIt() throws Exception {
        signIn("0712345678", "1234");
        ChangePinActivity activity = launch(ChangePinActivity.class);
        // The confirmation 5679 differs from 5678, so this attempt ends in a field error and the
        // activity stays open for the second fill.
        fill(activity, "1234", "5678", "5679");
        assertEquals("PIN confirmation does not match", ((EditText) activity.findViewById(R.id.et_pin_confirm)).getError().toString());
        fill(activity, "1234", "5678", "5678");
        assertEquals("Security PIN updated successfully!", waitForToast());
        assertTrue(activity.isFinishing());
        assertEquals("5678", server.accounts.get("0712345678").getString("pin"));
    }
}
