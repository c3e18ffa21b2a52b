/*
 * Keeps the signed-in user's session in one shared preferences store: token, role, identifier,
 * profile JSON, app config JSON, a background timestamp and per-notification seen flags. A single
 * instance, built from the application context, tries encrypted preferences first and otherwise
 * falls back to ordinary private preferences under the same name. Writes go through apply(), so
 * they commit in the background. Callers record backgrounding, ask shouldLockApp on return and
 * clear the mark once handled. Logout wipes the session keys and restarts at sign-in.
 */
package com.example.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.example.SignInActivity;

import org.json.JSONObject;

public class SessionManager {

    private static final String TAG = "SessionManager";
    private static final String PREFS_NAME = "evaluate_secure_session";

    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_PROFILE_JSON = "user_profile_json";
    private static final String KEY_LAST_BACKGROUND_TIME = "last_background_time";
    private static final String KEY_IDENTIFIER = "user_identifier";
    private static final String KEY_CONFIG_JSON = "app_config_json";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static SessionManager instance;
    private final SharedPreferences prefs;
    private final Context appContext;

    private SessionManager(Context context) {
        this.appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences;
        // Any exception while building the key or the encrypted store is logged and swallowed, so
        // the constructor itself does not throw for these failures.
        try {
            MasterKey masterKey = new MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            sharedPreferences = EncryptedSharedPreferences.create(
                    appContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e(TAG, "EncryptedSharedPreferences failed, using standard fallback: " + e.getMessage());
            sharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        this.prefs = sharedPreferences;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context argument and return the existing instance.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    // Save user session details
    public void saveSession(String token, String role, String identifier, JSONObject profile) {
        // Token and role are written on every call, while identifier and profile are written only
        // when given, so a null or empty value leaves any earlier stored value in place.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_ROLE, role);
        if (identifier != null && !identifier.isEmpty()) {
            editor.putString(KEY_IDENTIFIER, identifier);
        }
        if (profile != null) {
            editor.putString(KEY_PROFILE_JSON, profile.toString());
        }
        editor.apply();
    }

    // Check if user is logged in
    public boolean isLoggedIn() {
        String token = getToken();
        // A token made only of whitespace counts as signed out.
        return token != null && !token.trim().isEmpty();
    }

    // Getters
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getRole() {
        // With no stored role, as after logout, the role reads as "borrower", so isAgent returns
        // false.
        return prefs.getString(KEY_ROLE, "borrower");
    }

    public boolean isAgent() {
        return "agent".equalsIgnoreCase(getRole());
    }

    public String getIdentifier() {
        return prefs.getString(KEY_IDENTIFIER, "");
    }

    public void setIdentifier(String identifier) {
        prefs.edit().putString(KEY_IDENTIFIER, identifier).apply();
    }

    public JSONObject getProfile() {
        // Returns null both when no profile was saved and when the stored text does not parse as a
        // JSON object.
        String jsonStr = prefs.getString(KEY_PROFILE_JSON, null);
        if (jsonStr == null) return null;
        try {
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null profile is ignored rather than clearing the stored one.
     */
    public void updateProfile(JSONObject profile) {
        if (profile != null) {
            prefs.edit().putString(KEY_PROFILE_JSON, profile.toString()).apply();
        }
    }

    // Configuration helpers
    public void saveConfig(JSONObject config) {
        if (config != null) {
            prefs.edit().putString(KEY_CONFIG_JSON, config.toString()).apply();
        }
    }

    public JSONObject getConfig() {
        // Each call parses the stored text again, so callers get a fresh object and changing it
        // does not change what is stored.
        String jsonStr = prefs.getString(KEY_CONFIG_JSON, null);
        if (jsonStr == null) return null;
        try {
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            return null;
        }
    }

    public String getSupportPhone() {
        JSONObject c = getConfig();
        // The built-in default is used when no config is stored, when it fails to parse, or when
        // this key is absent; the same pattern holds in the getters below.
        if (c != null && c.has("support_phone")) {
            return c.optString("support_phone", "+254 700 000 000");
        }
        return "+254 700 000 000";
    }

    public String getSupportEmail() {
        JSONObject c = getConfig();
        if (c != null && c.has("support_email")) {
            return c.optString("support_email", "support@lender.example");
        }
        return "support@lender.example";
    }

    public String getPaybillNumber() {
        JSONObject c = getConfig();
        if (c != null && c.has("paybill_number")) {
            return c.optString("paybill_number", "247247");
        }
        return "247247";
    }

    public String getPaybillInstructions() {
        JSONObject c = getConfig();
        if (c != null && c.has("paybill_instructions")) {
            return c.optString("paybill_instructions", "Go to M-Pesa > Lipa na M-Pesa > Paybill. Enter Business No, Account No as your loan number, then amount and your M-Pesa PIN.");
        }
        return "Go to M-Pesa > Lipa na M-Pesa > Paybill. Enter Business No, Account No as your loan number, then amount and your M-Pesa PIN.";
    }

    // Record time app goes to background
    public void recordAppBackgrounded() {
        // Stores boot-relative time, so it only means something when compared with
        // elapsedRealtime() later.
        prefs.edit().putLong(KEY_LAST_BACKGROUND_TIME, SystemClock.elapsedRealtime()).apply();
    }

    // Safely lock session on open if gap > 2 minutes (120,000 ms)
    public boolean shouldLockApp() {
        long lastTime = prefs.getLong(KEY_LAST_BACKGROUND_TIME, 0);
        // Zero means no mark is stored, either because none was recorded or because
        // clearBackgroundLock or logout removed it. For example, a mark at 1,000,000 checked at
        // 1,130,000 gives a gap of 130,000, which locks.
        if (lastTime == 0) return false;
        // elapsedRealtime() counts from boot and ignores changes to the wall clock. A gap of
        // 120001 ms or more locks the app, and so does a time from before a reboot (a later one).
        long currentTime = SystemClock.elapsedRealtime();
        return currentTime < lastTime || (currentTime - lastTime) > 120000;
    }

    public void clearBackgroundLock() {
        prefs.edit().remove(KEY_LAST_BACKGROUND_TIME).apply();
    }

    // Notification seen helpers
    public boolean isNotificationSeen(int notificationId) {
        // Key is built from the id, so id 42 uses "seen_notif_42"; nothing in this class removes
        // these flags, including logout.
        return prefs.getBoolean("seen_notif_" + notificationId, false);
    }

    public void markNotificationSeen(int notificationId) {
        prefs.edit().putBoolean("seen_notif_" + notificationId, true).apply();
    }

    // Log user out
    public void clearSessionAndRedirect(Context context) {
        // Identifier, config and notification flags are kept, so a later sign-in on this device
        // still sees them.
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_ROLE)
                .remove(KEY_PROFILE_JSON)
                .remove(KEY_LAST_BACKGROUND_TIME)
                .apply();

        Intent intent = new Intent(context, SignInActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the
        // existing back stack, so Back cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
