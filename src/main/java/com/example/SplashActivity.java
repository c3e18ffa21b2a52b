/*
 * Runs the startup checks before any other screen opens. onCreate forces light mode, prepares the
 * API client and the notification channel, and then requests the remote config. On success the
 * config is cached, and a maintenance flag or an outdated installed version stops startup with a
 * dialog that cannot be dismissed. On a failed request, or when both checks pass,
 * proceedToNextScreen opens onboarding, the PIN lock or sign-in. The isNavigated flag makes sure
 * only one of these start paths ever launches a screen.
 */
package com.example;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.example.data.DataManager;
import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.NotificationHelper;
import com.example.util.SessionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set by the first proceedToNextScreen call that gets past its guard, so any later call
     * returns early and starts no second activity.
     */
    private boolean isNavigated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This sets the night mode for the whole app, not just this screen, and it runs before
        // setContentView so the layout inflates with the light resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_splash);

        // Initialize the API client
        ApiClient.init(this);
        
        // Create the system notification channel
        NotificationHelper.createNotificationChannel(this);
        
        // Load the remote app configuration
        fetchAppConfig();
    }

    private void fetchAppConfig() {
        ApiClient.get("/config", false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject config, String message) {
                // The response can arrive after the activity has started finishing, for example
                // after navigation. It is dropped then, so no dialog is built on a closing window.
                if (isFinishing()) return;

                // Cache backend system parameters locally
                SessionManager.getInstance(SplashActivity.this).saveConfig(config);

                // 1. Maintenance Lock Check
                boolean isMaintenance = config.optBoolean("maintenance", false);
                String maintenanceMsg = config.optString("maintenance_message", "Acme Lending is currently undergoing scheduled maintenance. Please check back shortly.");

                // Returning skips the version check and navigation. The Retry button calls
                // fetchAppConfig again, so the whole check sequence runs from the start.
                if (isMaintenance) {
                    showMaintenanceDialog(maintenanceMsg);
                    return;
                }

                // 2. Minimum Supported Update Check
                String minVersion = config.optString("min_app_version", "1.0");
                // The installed versionName, compared with min_app_version. If the server omits
                // that key, it is "1.0" and this build (1.0) passes.
                String currentVersion = "1.0";
                // A null versionName makes isVersionOutdated hit an exception internally, which
                // makes it return false, so the update check passes.
                try {
                    currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception ignored) {}
                String downloadUrl = config.optString("download_url", "https://acme-lending.example/download.php");

                // An outdated build stops here with the update dialog and never reaches
                // navigation.
                if (isVersionOutdated(currentVersion, minVersion)) {
                    showUpdateRequiredDialog(downloadUrl, minVersion);
                    return;
                }

                // 3. Healthy! Proceed to navigation logic
                proceedToNextScreen();
            }

            @Override
            public void onError(ApiError error) {
                if (isFinishing()) return;
                
                // If the config request fails, continue into the app after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proceedToNextScreen();
                    }
                }, 1200);
            }
        });
    }

    /**
     * Splits both strings on dots and compares the segments as integers from left to right, after
     * stripping any non-digit characters. A missing segment counts as 0. For example, "1.2"
     * against "1.10" gives 1 = 1 and then 2 < 10, so the result is true. "1.0" against "1.0.0" is
     * equal in every segment, so the loop ends and the result is false.
     */
    private boolean isVersionOutdated(String current, String min) {
        try {
            String[] curParts = current.split("\\.");
            String[] minParts = min.split("\\.");
            int length = Math.max(curParts.length, minParts.length);
            for (int i = 0; i < length; i++) {
                // A segment with no digits, such as "rc", becomes an empty string, and parseInt
                // throws on it. A null input also throws. Both are caught and the method returns
                // false, which counts as not outdated.
                int curNum = i < curParts.length ? Integer.parseInt(curParts[i].replaceAll("[^0-9]", "")) : 0;
                int minNum = i < minParts.length ? Integer.parseInt(minParts[i].replaceAll("[^0-9]", "")) : 0;
                if (curNum < minNum) return true;
                if (curNum > minNum) return false;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void showMaintenanceDialog(String message) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("System Maintenance")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        fetchAppConfig(); // Retry
                    }
                })
                .setNegativeButton("Exit", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // finishAffinity closes this activity and those below it in the task that
                        // share its affinity.
                        finishAffinity();
                    }
                })
                .show();
    }

    private void showUpdateRequiredDialog(String downloadUrl, String minVersion) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Update Required")
                .setMessage("A newer version (v" + minVersion + ") of Acme Lending is required to continue. Please update to proceed.")
                .setCancelable(false)
                .setPositiveButton("Download Update", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        try {
                            // If no installed app can open the URI, startActivity throws. That
                            // exception is caught and turned into the toast.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            Toast.makeText(SplashActivity.this, "Could not open download link.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Exit", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        finishAffinity();
                    }
                })
                .show();
    }

    private void proceedToNextScreen() {
        if (isNavigated || isFinishing()) return;
        isNavigated = true;

        SessionManager sessionManager = SessionManager.getInstance(this);
        DataManager dataManager = DataManager.getInstance(this);
        
        Intent targetIntent;

        // First launch is checked before login, so onboarding wins even when a session exists. A
        // logged-in user goes to the PIN screen in "ENTER" mode.
        if (dataManager.isFirstLaunch()) {
            targetIntent = new Intent(this, OnboardingActivity.class);
        } else if (sessionManager.isLoggedIn()) {
            targetIntent = new Intent(this, PinLockActivity.class);
            targetIntent.putExtra("PIN_MODE", "ENTER");
        } else {
            targetIntent = new Intent(this, SignInActivity.class);
        }

        startActivity(targetIntent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }
}
