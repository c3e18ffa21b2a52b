package com.example;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's run command (not part of the test suite): starts the stand-in server, points the
 * app at it, launches the manifest's LAUNCHER activity as a first-time user would and prints each
 * screen it reaches, with the stand-in's output in between. Robolectric is the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestBase {

    @Test
    public void launchAsAFirstTimeUser() {
        System.out.println("Stand-in lending server at " + server.baseUrl());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        print(screen, R.id.tv_splash_title);

        Intent next = expectStarted(OnboardingActivity.class);
        screen = launch(OnboardingActivity.class, next);
        print(screen, R.id.btn_onboard_action);
        // Next, Next, Get Started: the three slides a new user pages through.
        for (int tap = 0; tap < 3; tap++) {
            screen.findViewById(R.id.btn_onboard_action).performClick();
            waitUntil(() -> true);
        }

        next = expectStarted(SignInActivity.class);
        screen = launch(SignInActivity.class, next);
        print(screen, R.id.tv_signin_title);
    }

    private static void print(Activity screen, int textId) {
        TextView text = screen.findViewById(textId);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - \"" + text.getText() + "\"");
    }
}
