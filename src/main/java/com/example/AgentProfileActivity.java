/*
 * Field agent profile screen built from the profile stored in the session, with a count of locally
 * saved drafts and KPI figures fetched from /agent/dashboard. Identity text is filled once in
 * onCreate from SessionManager, with a default for each missing field. The KPI views are
 * overwritten only when the dashboard request succeeds with a counts object. The drafts count is
 * re-read in onResume so that deletions made in AgentDraftsActivity show on return. Buttons open
 * the drafts, change-PIN and support screens, and a confirmed logout posts to /auth/logout and
 * clears the session.
 */
package com.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.DraftManager;
import com.example.util.SessionManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

public class AgentProfileActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    private TextView tvAvatar, tvName, tvCode, tvTerritory, tvRoleBadge;
    private TextView tvKpiRegistered, tvKpiApproved, tvKpiActive;
    private TextView tvDraftsCount;
    private MaterialButton btnManageDrafts, btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_profile);
        // Initialised before loadProfileData issues its dashboard request.
        ApiClient.init(this);
        sessionManager = SessionManager.getInstance(this);

        // initViews must run first, because loadProfileData writes into the text views that it
        // looks up.
        initViews();
        loadProfileData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the drafts count is refreshed on resume; the profile and KPIs are loaded once, in
        // onCreate.
        updateDraftsCount();
    }

    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar_agent_profile);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvAvatar = findViewById(R.id.tv_agent_profile_avatar);
        tvName = findViewById(R.id.tv_agent_profile_name);
        tvCode = findViewById(R.id.tv_agent_profile_code);
        tvTerritory = findViewById(R.id.tv_agent_profile_territory);
        tvRoleBadge = findViewById(R.id.tv_agent_role_badge);

        tvKpiRegistered = findViewById(R.id.tv_kpi_registered);
        tvKpiApproved = findViewById(R.id.tv_kpi_approved);
        tvKpiActive = findViewById(R.id.tv_kpi_active);

        tvDraftsCount = findViewById(R.id.tv_profile_drafts_count);
        btnManageDrafts = findViewById(R.id.btn_manage_drafts);
        btnLogout = findViewById(R.id.btn_agent_profile_logout);

        // This activity is not finished here, so Back from the drafts list returns to it and
        // onResume updates the count.
        btnManageDrafts.setOnClickListener(v -> {
            Intent intent = new Intent(AgentProfileActivity.this, AgentDraftsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.btn_agent_change_pin).setOnClickListener(v -> {
            startActivity(new Intent(this, ChangePinActivity.class));
        });

        findViewById(R.id.btn_agent_call_hq).setOnClickListener(v -> {
            startActivity(new Intent(this, SupportActivity.class));
        });

        btnLogout.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(AgentProfileActivity.this)
                    .setTitle("Log Out")
                    .setMessage("Are you sure you want to log out of the Field Agent Portal?")
                    .setPositiveButton("Log Out", (dialog, which) -> {
                        // No callback is passed, so the outcome of the logout request is not
                        // observed, and the session is cleared right away without waiting for it.
                        ApiClient.post("/auth/logout", null, true, null);
                        sessionManager.clearSessionAndRedirect(AgentProfileActivity.this);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void loadProfileData() {
        // A missing stored profile is replaced by an empty object, so every optString below
        // returns its default.
        JSONObject profile = sessionManager.getProfile();
        if (profile == null) {
            profile = new JSONObject();
        }

        String name = profile.optString("full_name", "Authorized Field Agent");
        // The agent code falls back to the identifier stored in the session.
        String code = profile.optString("agent_code", sessionManager.getIdentifier());
        String county = profile.optString("county", "Nairobi HQ");

        tvName.setText(name);
        tvCode.setText("Officer Code: " + code);
        tvTerritory.setText("Branch / County: " + county);

        // optString returns the default only when a key is absent, so a stored empty full_name
        // gets past it; this guard then skips the avatar. A name "field agent" gives "F".
        if (!name.isEmpty()) {
            tvAvatar.setText(String.valueOf(name.charAt(0)).toUpperCase());
        }

        updateDraftsCount();

        // Fetch real KPIs from dashboard
        ApiClient.get("/agent/dashboard", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // Without a counts object the KPI views keep their current text; a missing key
                // inside counts shows 0.
                JSONObject c = data.optJSONObject("counts");
                if (c != null) {
                    tvKpiRegistered.setText(String.valueOf(c.optInt("total", 0)));
                    tvKpiApproved.setText(String.valueOf(c.optInt("approved", 0)));
                    tvKpiActive.setText(String.valueOf(c.optInt("pending", 0)));
                }
            }

            @Override
            public void onError(ApiError error) {
                // Silently handle loading error, placeholder retained
            }
        });
    }

    private void updateDraftsCount() {
        int count = DraftManager.getDraftCount(this);
        // Chooses singular or plural by count: 1 gives "1 draft saved locally", and 0 or 3 give
        // "drafts".
        tvDraftsCount.setText(count + (count == 1 ? " draft saved locally" : " drafts saved locally"));
    }

    // Dialog Handlers for Change PIN and Call HQ
    private void showChangePinDialog() {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(60, 20, 60, 20);

        final android.widget.EditText etCur = new android.widget.EditText(this);
        etCur.setHint("Current 4-digit PIN");
        etCur.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etCur);

        final android.widget.EditText etNew = new android.widget.EditText(this);
        etNew.setHint("New 4-digit PIN");
        etNew.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etNew);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Change Agent PIN")
                .setView(layout)
                .setPositiveButton("Update PIN", (dialog, which) -> {
                    String cur = etCur.getText().toString().trim();
                    String n = etNew.getText().toString().trim();
                    if (cur.length() == 4 && n.length() == 4) {
                        JSONObject p = new JSONObject();
                        try {
                            p.put("current_pin", cur);
                            p.put("new_pin", n);
                        } catch (Exception e) {}
                        ApiClient.post("/auth/change-pin", p, true, new ApiClient.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject d, String m) {
                                Toast.makeText(AgentProfileActivity.this, "Agent PIN updated successfully!", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onError(ApiError e) {
                                Toast.makeText(AgentProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        Toast.makeText(this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void callHq() {
        String phone = sessionManager.getSupportPhone();
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + phone));
            startActivity(intent);
        } catch (Exception e) {}
    }
}
