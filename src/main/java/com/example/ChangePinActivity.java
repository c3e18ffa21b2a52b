/*
 * Lets the user change a four-character PIN. The save button checks the three fields locally, then
 * posts the current and new PIN to the change-pin endpoint. The screen closes only when the server
 * accepts the change.
 */
package com.example;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class ChangePinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_change_pin);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextInputEditText etCurrent = findViewById(R.id.et_pin_current);
        TextInputEditText etNew = findViewById(R.id.et_pin_new);
        TextInputEditText etConfirm = findViewById(R.id.et_pin_confirm);
        MaterialButton btnSave = findViewById(R.id.btn_pin_save);

        btnSave.setOnClickListener(v -> {
            String currPin = etCurrent.getText().toString().trim();
            String newPin = etNew.getText().toString().trim();
            String confPin = etConfirm.getText().toString().trim();

            // Checks run in order and stop at the first failure, so only one field shows an error
            // at a time. Only the trimmed length is tested, so " 12 34" trims to "12 34", which
            // has five characters and is rejected.
            if (currPin.length() != 4) {
                etCurrent.setError("Enter valid 4-digit PIN");
                return;
            }
            if (newPin.length() != 4) {
                etNew.setError("New PIN must be 4 digits");
                return;
            }
            // The confirmation must equal the trimmed new PIN exactly; its length needs no
            // separate check because a match implies four characters.
            if (!newPin.equals(confPin)) {
                etConfirm.setError("PIN confirmation does not match");
                return;
            }

            JSONObject payload = new JSONObject();
            try {
                payload.put("current_pin", currPin);
                payload.put("new_pin", newPin);
            } catch (Exception ignored) {}

            // On success the activity finishes. On error it stays open with the typed values
            // intact, so the user can correct them and retry.
            ApiClient.post("/auth/change-pin", payload, true, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject data, String message) {
                    Toast.makeText(ChangePinActivity.this, "Security PIN updated successfully!", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    Toast.makeText(ChangePinActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
