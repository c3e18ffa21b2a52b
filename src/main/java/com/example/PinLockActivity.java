/*
 * Lets a user unlock or sign in with a four-digit PIN typed on an on-screen keypad, or with a
 * device biometric when a session already exists, and runs a reset flow for a forgotten PIN. Key
 * presses fill enteredPin, which drives the four dots. The fourth digit schedules a login POST:
 * success stores the returned session and routes by role, and failure clears the PIN and shows an
 * outcome chosen by the server's error code. The forgot flow chains an identifier dialog, a
 * request for an emailed code, and a dialog that submits the code and new PIN, ending at sign-in.
 */
package com.example;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.SessionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class PinLockActivity extends AppCompatActivity {

    /**
     * Digits typed so far, capped at four by onDigitPressed; its length alone decides which dots
     * are filled, and it is emptied after every failed login.
     */
    private final StringBuilder enteredPin = new StringBuilder();
    private SessionManager sessionManager;
    /**
     * Account key sent to login and prefilled in the forgot dialog; chosen once in onCreate and
     * can end up null if the chosen extra or saved value is null.
     */
    private String identifier = "";
    /**
     * True when the intent asks for app lock or the session manager reports the app should lock;
     * combined with a logged-in session it triggers an automatic biometric prompt.
     */
    private boolean isAppLockMode = false;

    private TextView tvTitle, tvSubtitle, tvError;
    private View pinDot1, pinDot2, pinDot3, pinDot4;
    private TextView btnForgotPin;
    private ImageButton btnBiometric;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock);

        ApiClient.init(this);
        sessionManager = SessionManager.getInstance(this);

        // 1. Extract Target Intents
        if (getIntent().hasExtra("IDENTIFIER")) {
            // IDENTIFIER takes precedence over PHONE_NUMBER, and the saved session identifier is
            // used only when neither extra is present, so an identifier passed from sign-in
            // overrides whatever was stored.
            identifier = getIntent().getStringExtra("IDENTIFIER");
        } else if (getIntent().hasExtra("PHONE_NUMBER")) {
            identifier = getIntent().getStringExtra("PHONE_NUMBER");
        } else {
            identifier = sessionManager.getIdentifier();
        }

        // Either source enables lock mode; an absent APP_LOCK extra defaults to false, leaving the
        // decision to the session manager.
        isAppLockMode = getIntent().getBooleanExtra("APP_LOCK", false) || sessionManager.shouldLockApp();

        // 2. Initialize Views
        tvTitle = findViewById(R.id.tv_pin_title);
        tvSubtitle = findViewById(R.id.tv_pin_subtitle);
        tvError = findViewById(R.id.tv_pin_error);
        pinDot1 = findViewById(R.id.pin_dot_1);
        pinDot2 = findViewById(R.id.pin_dot_2);
        pinDot3 = findViewById(R.id.pin_dot_3);
        pinDot4 = findViewById(R.id.pin_dot_4);
        btnForgotPin = findViewById(R.id.btn_forgot_pin);
        btnBiometric = findViewById(R.id.btn_key_biometric);

        // A null or empty identifier shows the generic prompt instead of an account label.
        if (identifier != null && !identifier.isEmpty()) {
            tvSubtitle.setText("Account: " + identifier);
        } else {
            tvSubtitle.setText("Enter your 4-digit security PIN");
        }

        // 3. Setup Keypad Controls
        setupKeypad();

        // 4. Enable Reset PIN Flow Options
        btnForgotPin.setOnClickListener(v -> showForgotPinFlow());

        // 5. Setup Hardware Biometrics
        btnBiometric.setOnClickListener(v -> launchHardwareBiometric());

        // 6. Trigger Immediate Hardware Scan if App Lock is Active
        if (isAppLockMode && sessionManager.isLoggedIn()) {
            // The prompt is posted to run 300 ms later on the title view's queue rather than
            // inside onCreate; the isFinishing check drops it if the activity is already closing
            // by then.
            tvTitle.postDelayed(() -> {
                if (!isFinishing()) {
                    launchHardwareBiometric();
                }
            }, 300);
        }
    }

    private void setupKeypad() {
        int[] numKeyIds = {
                R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
                R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9
        };

        // Each key's own label text is the digit it appends, so the layout's key labels must be
        // exactly the digits 0 to 9.
        for (int keyId : numKeyIds) {
            final TextView keyView = findViewById(keyId);
            keyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitPressed(keyView.getText().toString());
                }
            });
        }

        // Backspace Control
        ImageButton btnBackspace = findViewById(R.id.btn_key_backspace);
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace on an empty PIN does nothing; otherwise it drops the last digit,
                // redraws the dots and hides any error.
                if (enteredPin.length() > 0) {
                    enteredPin.deleteCharAt(enteredPin.length() - 1);
                    updatePinDots();
                    tvError.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void onDigitPressed(String digit) {
        // Presses beyond four digits are ignored until the buffer shrinks through backspace or a
        // failed login.
        if (enteredPin.length() < 4) {
            enteredPin.append(digit);
            updatePinDots();
            tvError.setVisibility(View.INVISIBLE);

            if (enteredPin.length() == 4) {
                // Auto-verify authentication credentials after completing 4 digits
                tvTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The PIN is read when the delayed task runs, 150 ms after the fourth
                        // digit, so the value sent is whatever the buffer holds at that moment.
                        performLogin(enteredPin.toString());
                    }
                }, 150);
            }
        }
    }

    private void performLogin(String pin) {
        // Fall back to the saved identifier when none was passed in
        String effectiveId = (identifier != null && !identifier.isEmpty()) ? identifier : sessionManager.getIdentifier();
        // Whitespace-only ids count as missing; the user is sent to sign-in and this screen closes
        // without a request.
        if (effectiveId == null || effectiveId.trim().isEmpty()) {
            Toast.makeText(this, "Please enter your phone number or agent code first.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        // ANDROID_ID can be null and is then sent as "unknown"; the device name is the
        // manufacturer and model joined by a space.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        JSONObject payload = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, neither of which
        // occurs with these string values.
        try {
            payload.put("identifier", effectiveId);
            payload.put("pin", pin);
            payload.put("device_id", deviceId != null ? deviceId : "unknown");
            payload.put("device_name", deviceName);
        } catch (Exception ignored) {
        }

        // Final copy for the callback, so the identifier saved in the session is exactly the one
        // sent, which may be the session fallback rather than the field.
        final String savedIdentifier = effectiveId;
        ApiClient.post("/auth/login", payload, false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // A missing role defaults to "borrower", which routes to the main screen; a
                // missing token is stored as an empty string.
                String role = data.optString("role", "borrower");
                String token = data.optString("token", "");
                JSONObject profile = data.optJSONObject("profile");

                sessionManager.saveSession(token, role, savedIdentifier, profile);
                // The session is saved, then the background lock cleared, then this screen is
                // left.
                sessionManager.clearBackgroundLock();
                proceedToRoleHome(role);
            }

            @Override
            public void onError(ApiError error) {
                handleLoginError(error);
            }
        });
    }

    private void handleLoginError(ApiError error) {
        // Every error path vibrates and empties the buffer, so the next four presses start a fresh
        // attempt.
        vibrateDevice();
        enteredPin.setLength(0);
        updatePinDots();

        String code = error.getCode();
        String message = error.getMessage();

        if ("INVALID_CREDENTIALS".equals(code)) {
            // A count of 0 or less shows the server message alone; 1 appends "(1 attempt left)"
            // and 3 appends "(3 attempts left)".
            int left = error.getAttemptsLeft();
            if (left > 0) {
                tvError.setText(message + " (" + left + " attempt" + (left == 1 ? "" : "s") + " left)");
            } else {
                tvError.setText(message);
            }
            tvError.setVisibility(View.VISIBLE);
        } else if ("TOO_MANY_ATTEMPTS".equals(code)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Account Locked")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        } else if ("NEEDS_ACTIVATION".equals(code)) {
            // Activation receives the identifier field chosen in onCreate, not the fallback value
            // computed in performLogin.
            Intent actIntent = new Intent(this, ActivationActivity.class);
            actIntent.putExtra("IDENTIFIER", identifier);
            startActivity(actIntent);
            finish();
        } else if ("PENDING_REVIEW".equals(code) || "REJECTED".equals(code) || "ACCOUNT_SUSPENDED".equals(code)) {
            // Review, rejection and suspension share one dialog whose title is picked from the
            // code.
            showAccountStatusDialog(code, message);
        } else if ("ACCOUNT_NOT_FOUND".equals(code)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Account Not Found")
                    .setMessage("Visit a Brightleaf agent to get started.")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            // Any other code, including null, shows the server message inline under the dots.
            tvError.setText(message);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    private void showAccountStatusDialog(String code, String message) {
        // The default title is kept only for a code outside the three; the caller in this file
        // only passes those three.
        String title = "Account Status";
        if ("PENDING_REVIEW".equals(code)) title = "Application Pending Review";
        else if ("REJECTED".equals(code)) title = "Application Declined";
        else if ("ACCOUNT_SUSPENDED".equals(code)) title = "Account Suspended";

        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = sessionManager.getSupportPhone();
                        // Opens the dialer with the support number prefilled; a failed launch,
                        // such as no dialer app, is swallowed and the dialog just closes.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        try {
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    private void proceedToRoleHome(String role) {
        Intent intent;
        // Only "agent", in any letter case, goes to the agent portal; every other role, including
        // an empty one, goes to the main screen.
        if ("agent".equalsIgnoreCase(role)) {
            intent = new Intent(this, AgentPortalActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // NEW_TASK with CLEAR_TASK discards this activity and the rest of the back stack, so back
        // cannot return to the PIN screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void launchHardwareBiometric() {
        // Biometrics only resume an existing session; with none, the user is told to type the PIN
        // instead.
        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(this, "Please enter your 4-digit PIN first.", Toast.LENGTH_SHORT).show();
            return;
        }

        BiometricManager bm = BiometricManager.from(this);
        // Availability accepts weak biometrics, the only kind the prompt below offers. Any other
        // result sends the user back to the keypad.
        int canAuth = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, "Biometric unavailable. Please enter your PIN.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Callbacks run on the main thread, so they can touch views directly.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors, including a tap on "Use PIN" or a cancel, leave the keypad as it is with
                // no message.
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Success reuses the stored role and session without any network call.
                sessionManager.clearBackgroundLock();
                proceedToRoleHome(sessionManager.getRole());
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A single failed match keeps the prompt open; this only vibrates and shows a hint
                // beneath the dots.
                vibrateDevice();
                tvError.setText("Biometric not recognized. Please use your PIN.");
                tvError.setVisibility(View.VISIBLE);
            }
        });

        // A negative button text is required when only biometric authenticators are allowed;
        // pressing it returns the user to the keypad.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Brightleaf")
                .setSubtitle("Confirm fingerprint to unlock")
                .setNegativeButtonText("Use PIN")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    private void showForgotPinFlow() {
        final EditText etForgotId = new EditText(this);
        etForgotId.setHint("Phone number or Agent code");
        // Prefilled with the current identifier, which the user may edit before sending.
        etForgotId.setText(identifier);
        etForgotId.setInputType(InputType.TYPE_CLASS_TEXT);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Forgot PIN?")
                .setMessage("Enter your phone number or agent code to receive a 6-digit reset code by email.")
                .setView(etForgotId)
                .setPositiveButton("Send Code", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = etForgotId.getText().toString().trim();
                        // A blank entry closes the dialog without sending anything.
                        if (!id.isEmpty()) {
                            sendForgotPinRequest(id);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void sendForgotPinRequest(final String resetIdentifier) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("identifier", resetIdentifier);
        } catch (Exception ignored) {
        }

        ApiClient.post("/auth/forgot", payload, false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // The reset dialog opens only after the server accepts the request and is bound to
                // the identifier that was sent, not to the field.
                showResetPinDialog(resetIdentifier);
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(PinLockActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showResetPinDialog(final String resetIdentifier) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        final EditText etCode = new EditText(this);
        etCode.setHint("6-digit code from email");
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(etCode);

        final EditText etNewPin = new EditText(this);
        etNewPin.setHint("New 4-digit PIN");
        // The password variation masks the digits as they are typed.
        etNewPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etNewPin);

        final EditText etConfirmPin = new EditText(this);
        etConfirmPin.setHint("Confirm 4-digit PIN");
        etConfirmPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etConfirmPin);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Reset Security PIN")
                .setMessage("Check your email for the 6-digit code.")
                .setView(layout)
                .setPositiveButton("Reset PIN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = etCode.getText().toString().trim();
                        String newPin = etNewPin.getText().toString().trim();
                        String confirmPin = etConfirmPin.getText().toString().trim();

                        // For example, code "123456" with new and confirm "1234" is submitted; a
                        // five-digit code or "1234" against "1243" shows the toast and the dialog
                        // closes, so the user must restart from Forgot PIN.
                        if (code.length() == 6 && newPin.length() == 4 && newPin.equals(confirmPin)) {
                            submitResetPin(resetIdentifier, code, newPin);
                        } else {
                            Toast.makeText(PinLockActivity.this, "Invalid code or PIN mismatch.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void submitResetPin(String resetIdentifier, String code, String newPin) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("identifier", resetIdentifier);
            payload.put("code", code);
            payload.put("new_pin", newPin);
        } catch (Exception ignored) {
        }

        ApiClient.post("/auth/reset", payload, false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // After a reset the user is sent to sign-in with a cleared task instead of being
                // logged in here.
                Toast.makeText(PinLockActivity.this, "PIN reset successfully! Please sign in with your new PIN.", Toast.LENGTH_LONG).show();
                Intent signIn = new Intent(PinLockActivity.this, SignInActivity.class);
                signIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(signIn);
                finish();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(PinLockActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dot n is filled when the length is at least n; a length of 2 fills dots 1 and 2 and empties
     * 3 and 4.
     */
    private void updatePinDots() {
        int length = enteredPin.length();
        pinDot1.setBackgroundResource(length >= 1 ? R.drawable.bg_pin_dot_active : R.drawable.bg_pin_dot_inactive);
        pinDot2.setBackgroundResource(length >= 2 ? R.drawable.bg_pin_dot_active : R.drawable.bg_pin_dot_inactive);
        pinDot3.setBackgroundResource(length >= 3 ? R.drawable.bg_pin_dot_active : R.drawable.bg_pin_dot_inactive);
        pinDot4.setBackgroundResource(length >= 4 ? R.drawable.bg_pin_dot_active : R.drawable.bg_pin_dot_inactive);
    }

    private void vibrateDevice() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            // API 26 and later use VibrationEffect, older versions use the long overload; both
            // vibrate for 200 ms.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(200);
            }
        }
    }
}
