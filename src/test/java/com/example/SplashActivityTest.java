/*
 * Checks how SplashActivity routes from the server's config and the saved state. A fresh install
 * goes to onboarding, a returning user to sign-in and a signed-in user to the PIN screen. A
 * maintenance flag, or a minimum version above the installed one, shows a blocking dialog and
 * starts nothing. Each test edits server.config or stops the server before launching, and uses
 * Robolectric's main looper clock where timing matters.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.example.data.DataManager;
import com.example.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    @Test
    public void freshInstallWithNoServerMovesOnToOnboardingAfterItsWait() {
        server.stop();
        launch(SplashActivity.class);
        // The failed fetch only schedules the route; nothing starts before 1.2 s have passed.
        waitUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // 1100 ms is short of the 1.2 s wait, so nothing has started yet; 200 ms more makes 1300
        // ms and the route runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        expectStarted(OnboardingActivity.class);
    }

    @Test
    public void configFromTheServerRoutesAndIsKeptForSupport() {
        launch(SplashActivity.class);
        expectStarted(OnboardingActivity.class);
        // After routing, the support phone from the server's config must be kept in
        // SessionManager.
        assertEquals("+254 711 000 111", SessionManager.getInstance(app).getSupportPhone());
    }

    @Test
    public void maintenanceShowsADialogThatCannotBeDismissedInsteadOfRouting() throws Exception {
        // The server returns this flag in the config that the splash screen fetches.
        server.config.put("maintenance", true);
        launch(SplashActivity.class);
        AlertDialog dialog = waitForDialog();
        assertTrue(dialogText(dialog).contains("System Maintenance"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A back press must leave the maintenance dialog showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aNewerMinimumVersionAsksForAnUpdate() throws Exception {
        // 1.0.1 is above the installed version, so the update dialog replaces routing.
        server.config.put("min_app_version", "1.0.1");
        launch(SplashActivity.class);
        assertTrue(dialogText(waitForDialog()).contains("Update Required"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionsAtOrBelowTheAppsOwnStillRoute() throws Exception {
        // Both minimums must count as at or below the installed version, so each launch still
        // reaches onboarding.
        for (String minimum : new String[]{"1", "0.9.9"}) {
            server.config.put("min_app_version", minimum);
            launch(SplashActivity.class);
            expectStarted(OnboardingActivity.class);
        }
        // After the update that the server asked for, the installed version meets the minimum.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        server.config.put("min_app_version", "1.2");
        launch(SplashActivity.class);
        expectStarted(OnboardingActivity.class);
    }

    @Test
    public void routesASignedInUserToThePinAndAReturningUserToSignIn() throws Exception {
        // With first launch marked done and no session, the route is sign-in instead of
        // onboarding.
        DataManager.getInstance(app).setFirstLaunchCompleted();
        launch(SplashActivity.class);
        expectStarted(SignInActivity.class);
        signIn("0712345678", "1234");
        launch(SplashActivity.class);
        // For a signed-in user the PIN screen must get a non-empty PIN_MODE extra.
        assertFalse(expectStarted(PinLockActivity.class).getStringExtra("PIN_MODE").isEmpty());
    }
}
