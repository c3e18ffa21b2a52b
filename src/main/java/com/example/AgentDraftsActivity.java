/*
 * Lists onboarding drafts stored on the device by DraftManager and lets the agent resume, delete
 * or clear them. The activity owns one list, draftsList, which loadDrafts refills from storage and
 * the adapter reads directly. Drafts are reloaded in onCreate and on every resume, so changes made
 * on other screens appear when the user returns. Every delete path asks for confirmation, changes
 * storage and then calls loadDrafts again. Resuming a draft or starting a new one opens
 * AgentOnboardingActivity and finishes this screen.
 */
package com.example;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.util.DraftManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class AgentDraftsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private View emptyLayout;
    private DraftsAdapter adapter;
    /**
     * This instance is final and is only cleared and refilled, never replaced, so the adapter
     * always reads the same list object.
     */
    private final List<DraftManager.Draft> draftsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_drafts);

        // initViews must run first, because loadDrafts uses emptyLayout, recyclerView and the
        // adapter that it assigns.
        initViews();
        loadDrafts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first launch onCreate and onResume both call loadDrafts, so storage is read twice;
        // on later returns only this call runs.
        loadDrafts();
    }

    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar_agent_drafts);
        toolbar.setNavigationOnClickListener(v -> finish());

        MaterialButton btnClearAll = findViewById(R.id.btn_drafts_clear_all);
        btnClearAll.setOnClickListener(v -> {
            // With nothing to clear, the tap does nothing and no dialog opens.
            if (draftsList.isEmpty()) return;
            new MaterialAlertDialogBuilder(AgentDraftsActivity.this)
                    .setTitle("Clear All Drafts")
                    .setMessage("Are you sure you want to delete all saved drafts from device storage?")
                    .setPositiveButton("Clear All", (dialog, which) -> {
                        DraftManager.clearAllDrafts(AgentDraftsActivity.this);
                        // Reloading after the clear empties draftsList and swaps in the
                        // empty-state layout.
                        loadDrafts();
                        Toast.makeText(AgentDraftsActivity.this, "All drafts cleared", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        recyclerView = findViewById(R.id.recycler_agent_drafts);
        emptyLayout = findViewById(R.id.layout_empty_drafts);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DraftsAdapter();
        recyclerView.setAdapter(adapter);

        // A new application is started without a RESUME_DRAFT_ID extra, and this screen is
        // finished.
        findViewById(R.id.btn_drafts_start_new).setOnClickListener(v -> {
            Intent intent = new Intent(AgentDraftsActivity.this, AgentOnboardingActivity.class);
            startActivity(intent);
            finish();
        });
    }

    private void loadDrafts() {
        draftsList.clear();
        // Clearing first means each call replaces the contents rather than appending, so repeated
        // resumes never duplicate rows.
        draftsList.addAll(DraftManager.getAllDrafts(this));

        // Exactly one of the empty-state layout and the list is visible, chosen by whether storage
        // returned any drafts.
        if (draftsList.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The whole list may have changed, so every visible row is rebound instead of notifying
        // single positions.
        adapter.notifyDataSetChanged();
    }

    private void deleteDraft(DraftManager.Draft draft) {
        // The confirmation names the applicant, or says "this applicant" when fullName is null or
        // empty.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Delete Draft")
                .setMessage("Delete draft for " + (draft.fullName != null && !draft.fullName.isEmpty() ? draft.fullName : "this applicant") + "?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Drafts are removed by draftId and the list is reloaded from storage, instead
                    // of removing the row in memory.
                    DraftManager.deleteDraft(this, draft.draftId);
                    loadDrafts();
                    Toast.makeText(this, "Draft removed", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void resumeDraft(DraftManager.Draft draft) {
        Intent intent = new Intent(this, AgentOnboardingActivity.class);
        // The onboarding screen receives only the id under this key, not the Draft object.
        intent.putExtra("RESUME_DRAFT_ID", draft.draftId);
        startActivity(intent);
        // Finishing here means that leaving onboarding does not land back on this list.
        finish();
    }

    /**
     * A non-static inner class, so it can read draftsList and call the activity's deleteDraft and
     * resumeDraft.
     */
    private class DraftsAdapter extends RecyclerView.Adapter<DraftsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft_card, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DraftManager.Draft draft = draftsList.get(position);

            String displayName = draft.fullName != null && !draft.fullName.isEmpty() ? draft.fullName : "Unnamed Applicant";
            holder.tvName.setText(displayName);

            String displayPhone = draft.phone != null && !draft.phone.isEmpty() ? draft.phone : "No Phone";
            // The "ID " prefix is added only when a national id exists; for example, no phone, id
            // 12345678 and county Nakuru give "No Phone • ID 12345678 • Nakuru".
            String displayId = draft.nationalId != null && !draft.nationalId.isEmpty() ? "ID " + draft.nationalId : "No ID";
            String displayCounty = draft.county != null && !draft.county.isEmpty() ? draft.county : "Kenya";
            holder.tvPhoneId.setText(displayPhone + " • " + displayId + " • " + displayCounty);

            // The limit is displayed as stored text and is not parsed; an empty or null value
            // shows "15,000".
            String limit = draft.suggestedLimit != null && !draft.suggestedLimit.isEmpty() ? draft.suggestedLimit : "15,000";
            holder.tvLimit.setText("Suggested Limit: KSh " + limit);

            // savedAt is printed as stored, with no formatting applied.
            holder.tvTimestamp.setText("Saved " + draft.savedAt);

            // Document Pills
            boolean hasFront = draft.idFrontFileId > 0 || (draft.idFrontPath != null && !draft.idFrontPath.isEmpty());
            // A document counts as attached if it has a positive file id or a non-empty local
            // path; a file id of 0 with an empty path shows Missing.
            boolean hasBack = draft.idBackFileId > 0 || (draft.idBackPath != null && !draft.idBackPath.isEmpty());
            boolean hasSelfie = draft.selfieFileId > 0 || (draft.selfiePath != null && !draft.selfiePath.isEmpty());

            bindPill(holder.pillFront, "ID Front", hasFront);
            bindPill(holder.pillBack, "ID Back", hasBack);
            bindPill(holder.pillSelfie, "Selfie", hasSelfie);

            // Listeners are set again on every bind, so a recycled holder always acts on the draft
            // now shown.
            holder.btnDelete.setOnClickListener(v -> deleteDraft(draft));
            holder.btnResume.setOnClickListener(v -> resumeDraft(draft));
        }

        /**
         * Both branches set the text, the background tint and the text color, so a recycled pill
         * never keeps the colors of its previous state.
         */
        private void bindPill(TextView pill, String label, boolean present) {
            if (present) {
                pill.setText(label + ": Attached");
                pill.setBackgroundTintList(ColorStateList.valueOf(0xFFDCFCE7));
                pill.setTextColor(0xFF15803D);
            } else {
                pill.setText(label + ": Missing");
                pill.setBackgroundTintList(ColorStateList.valueOf(0xFFFEE2E2));
                pill.setTextColor(0xFFDC2626);
            }
        }

        @Override
        public int getItemCount() {
            return draftsList.size();
        }

        /**
         * Child views are looked up once per inflated item and reused on each bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvPhoneId, tvLimit, tvTimestamp;
            TextView pillFront, pillBack, pillSelfie;
            MaterialButton btnDelete, btnResume;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_draft_name);
                tvPhoneId = itemView.findViewById(R.id.tv_draft_phone_id);
                tvLimit = itemView.findViewById(R.id.tv_draft_limit);
                tvTimestamp = itemView.findViewById(R.id.tv_draft_timestamp);
                pillFront = itemView.findViewById(R.id.pill_draft_id_front);
                pillBack = itemView.findViewById(R.id.pill_draft_id_back);
                pillSelfie = itemView.findViewById(R.id.pill_draft_selfie);
                btnDelete = itemView.findViewById(R.id.btn_draft_delete);
                btnResume = itemView.findViewById(R.id.btn_draft_resume);
            }
        }
    }
}
