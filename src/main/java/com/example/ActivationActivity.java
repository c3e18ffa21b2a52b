/*
 * Account activation screen: the user enters a phone or agent code, the 6-digit code from their
 * email and a new 4-digit PIN twice, and the activity exchanges these for a session. The
 * identifier field is prefilled in onCreate, and each tap on submit runs performActivation.
 * performActivation validates the fields locally, then posts them with device details to
 * /auth/activate. On success it stores the returned token, role and profile through SessionManager
 * and opens the agent portal or the main screen, depending on the role. On error it shows the
 * server message inline and, for an already-activated account, offers a jump to sign-in.
 */
package com.example;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {

    private EditText etIdentifier;
    private EditText etCode;
    private EditText etNewPin;
    private EditText etConfirmPin;
    private TextView tvError;
    private MaterialButton btnSubmit;
    private ProgressBar pbLoading;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        // Initialised here in onCreate so that it runs before any request the submit button can
        // trigger.
        ApiClient.init(this);
        sessionManager = SessionManager.getInstance(this);

        etIdentifier = findViewById(R.id.et_activation_identifier);
        etCode = findViewById(R.id.et_activation_code);
        etNewPin = findViewById(R.id.et_activation_new_pin);
        etConfirmPin = findViewById(R.id.et_activation_confirm_pin);
        tvError = findViewById(R.id.tv_activation_error);
        btnSubmit = findViewById(R.id.btn_activate_submit);
        pbLoading = findViewById(R.id.pb_activation);

        // The intent extra takes priority, and the stored session identifier is used only when the
        // extra is null or empty; if both are empty, the field stays blank for the user to type.
        String passedId = getIntent().getStringExtra("IDENTIFIER");
        if (passedId == null || passedId.isEmpty()) {
            passedId = sessionManager.getIdentifier();
        }
        if (passedId != null && !passedId.isEmpty()) {
            etIdentifier.setText(passedId);
        }

        btnSubmit.setOnClickListener(v -> performActivation());
    }

    private void performActivation() {
        // A message left from an earlier failed request is hidden before the new attempt is
        // validated.
        tvError.setVisibility(View.GONE);
        // All inputs are trimmed, so a code typed as " 123456 " counts as 6 characters and passes
        // the length check.
        String identifier = etIdentifier.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        String newPin = etNewPin.getText().toString().trim();
        String confirmPin = etConfirmPin.getText().toString().trim();

        // Checks run in order and return at the first failure, so only one field shows an error at
        // a time and no request is sent.
        if (identifier.isEmpty()) {
            etIdentifier.setError("Enter your phone or agent code");
            return;
        }
        // Only the length is checked here: a 5-character entry stops with this error, and any
        // 6-character entry proceeds.
        if (code.length() != 6) {
            etCode.setError("Enter the 6-digit code from your email");
            return;
        }
        if (newPin.length() != 4) {
            etNewPin.setError("PIN must be exactly 4 digits");
            return;
        }
        // Both PIN fields are compared after trimming, so "1234" and "1234 " are treated as
        // matching.
        if (!newPin.equals(confirmPin)) {
            etConfirmPin.setError("PINs do not match");
            return;
        }

        // The button stays disabled while the request is in flight so that a second tap cannot
        // send a duplicate activation; both callbacks re-enable it.
        btnSubmit.setEnabled(false);
        pbLoading.setVisibility(View.VISIBLE);

        // Collect device details sent with the activation request
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Joined with a space, giving a value of the form "<manufacturer> <model>".
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        JSONObject payload = new JSONObject();
        try {
            payload.put("identifier", identifier);
            payload.put("code", code);
            payload.put("new_pin", newPin);
            // The ANDROID_ID lookup can return null, and in that case the literal "unknown" is
            // sent instead.
            payload.put("device_id", deviceId != null ? deviceId : "unknown");
            payload.put("device_name", deviceName);
        } catch (Exception ignored) {}

        ApiClient.post("/auth/activate", payload, false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                btnSubmit.setEnabled(true);
                pbLoading.setVisibility(View.GONE);

                // Parse roles and tokens, save active session
                String role = data.optString("role", "borrower");
                // Missing fields fall back to defaults: no role means "borrower" and no token
                // means an empty string, and both are still saved.
                String token = data.optString("token", "");
                // This is null when the response has no "profile" object, and it is passed to
                // saveSession unchanged.
                JSONObject profile = data.optJSONObject("profile");

                // The identifier stored is the trimmed value the user typed, captured from the
                // enclosing method.
                sessionManager.saveSession(token, role, identifier, profile);
                Toast.makeText(ActivationActivity.this, "Account activated successfully!", Toast.LENGTH_SHORT).show();

                // Redirect based on role
                Intent intent;
                // The comparison ignores case, so "Agent" also routes to the portal; every other
                // role, including the "borrower" default, goes to MainActivity.
                if ("agent".equalsIgnoreCase(role)) {
                    intent = new Intent(ActivationActivity.this, AgentPortalActivity.class);
                } else {
                    intent = new Intent(ActivationActivity.this, MainActivity.class);
                }
                // Clearing the task removes this screen and anything beneath it, so Back from the
                // destination cannot return to activation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(ApiError error) {
                btnSubmit.setEnabled(true);
                pbLoading.setVisibility(View.GONE);
                tvError.setText(error.getMessage());
                tvError.setVisibility(View.VISIBLE);

                // The inline error is shown for every failure, but only this error code adds the
                // dialog; if the user dismisses it without tapping Sign In, they stay on this
                // screen.
                if ("ALREADY_ACTIVATED".equals(error.getCode())) {
                    new MaterialAlertDialogBuilder(ActivationActivity.this)
                            .setTitle("Already Activated")
                            .setMessage(error.getMessage())
                            .setPositiveButton("Sign In", (dialog, which) -> {
                                Intent signIn = new Intent(ActivationActivity.this, SignInActivity.class);
                                startActivity(signIn);
                                finish();
                            })
                            .show();
                }
            }
        });
    }
}
