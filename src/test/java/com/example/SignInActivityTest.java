/*
 * Checks SignInActivity's continue flow. A too-short identifier gets a field error, and a valid
 * one without accepted terms gets a toast and starts nothing. Accepting in the terms dialog ticks
 * the checkbox, and only then does continue open PinLockActivity, while the activate link opens
 * ActivationActivity with the same identifier. With the server stopped, the terms link must still
 * show built-in text.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends AppTestBase {

    @Test
    public void continueChecksTheIdentifierAndTermsThenAsksForThePin() {
        SignInActivity activity = launch(SignInActivity.class);
        // Drops any start made during launch, so the later null check sees only what continue
        // starts.
        shadowOf(app).clearNextStartedActivities();
        EditText identifier = activity.findViewById(R.id.et_phone_number);
        identifier.setText("071");
        click(activity, R.id.btn_signin_continue);
        assertTrue(identifier.getError().toString().startsWith("Please enter your phone number"));
        identifier.setText("0712345678");
        click(activity, R.id.btn_signin_continue);
        assertEquals("Please accept the Terms & Conditions to proceed", waitForToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(activity, R.id.tv_terms_link);
        androidx.appcompat.app.AlertDialog terms = waitForDialog();
        // The version in the title comes with the terms from the server; the fallback test below
        // expects a title without it.
        assertTrue(dialogText(terms).startsWith("Terms & Conditions (v2.1)"));
        press(terms, DialogInterface.BUTTON_POSITIVE);
        // Accepting in the dialog must tick the terms box itself, with no separate tap on the
        // checkbox.
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_terms)).isChecked());
        click(activity, R.id.btn_signin_continue);
        assertEquals("0712345678", expectStarted(PinLockActivity.class).getStringExtra("IDENTIFIER"));

        click(activity, R.id.btn_signin_activate);
        assertEquals("0712345678", expectStarted(ActivationActivity.class).getStringExtra("IDENTIFIER"));
    }

    @Test
    public void termsFallBackToABuiltInDialogWhenTheServerIsDown() {
        // With no server to answer, the terms text must come from the app, and its title carries
        // no version.
        server.stop();
        SignInActivity activity = launch(SignInActivity.class);
        click(activity, R.id.tv_terms_link);
        String text = dialogText(waitForDialog());
        assertTrue(text.startsWith("Terms & Conditions\n"));
        assertTrue(text.contains("subject to loan terms"));
    }
}
