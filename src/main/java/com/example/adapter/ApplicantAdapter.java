/*
 * Binds a list of Applicant records to recycled card views. The adapter keeps a reference to the
 * list it was given, not a copy, so getItemCount reads its current size on each call. Each bind
 * fills the text fields with fallbacks for empty data and styles the status badge by status. It
 * also shows either the paid-fee badge or the pay button, and forwards clicks to the optional
 * listener. A suggested amount of zero or less is shown as 15000.0, passed through
 * ApiClient.formatMoney as a string.
 */
package com.example.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.R;
import com.example.data.Applicant;
import com.example.util.ApiClient;

import java.util.List;

public class ApplicantAdapter extends RecyclerView.Adapter<ApplicantAdapter.ViewHolder> {

    /**
     * Both callbacks receive the Applicant that was bound to the tapped card. A pay-fee tap is
     * reported separately from a card tap.
     */
    public interface OnApplicantActionListener {
        void onItemClicked(Applicant applicant);
        void onPayRegistrationFeeClicked(Applicant applicant);
    }

    private final Context context;
    private final List<Applicant> applicants;
    /**
     * This may be null. Each click handler checks it before calling it.
     */
    private final OnApplicantActionListener listener;

    public ApplicantAdapter(Context context, List<Applicant> applicants, OnApplicantActionListener listener) {
        this.context = context;
        this.applicants = applicants;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching it lets the parent's layout params
        // apply, while RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_applicant_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Applicant applicant = applicants.get(position);

        // 1. Reference/ID
        String ref = (applicant.reference != null && !applicant.reference.isEmpty()) ? applicant.reference : "EC-A" + applicant.id;
        // A null or empty reference falls back to the prefix plus the id, so id 42 shows "EC-A42".
        // Applicant.fromJson already defaults the reference, so this fallback covers an empty
        // string from the server or a hand-built object.
        holder.tvId.setText(ref);

        // 2. Full Name
        holder.tvName.setText(applicant.fullName);

        // 3. Contact phone & ID
        holder.tvPhone.setText(applicant.phone + (applicant.nationalId != null && !applicant.nationalId.isEmpty() ? " | ID: " + applicant.nationalId : ""));

        // 4. Guarantor info display
        String gDetails = (applicant.guarantorName != null ? applicant.guarantorName : "None") 
                + (applicant.guarantorRelation != null && !applicant.guarantorRelation.isEmpty() ? " (" + applicant.guarantorRelation + ")" : "");
        // Only a null guarantor name gives "None". fromJson stores "" for a missing name, so that
        // case shows an empty name. A name N with relation R shows as "N (R)". A relation with no
        // name shows as " (R)".
        holder.tvGuarantor.setText(gDetails);

        // 5. Suggested tier/limit amount format
        holder.tvSuggestedAmount.setText(ApiClient.formatMoney(String.valueOf(applicant.suggestedAmount > 0 ? applicant.suggestedAmount : 15000.0)));

        // 6. Status Badge Styling with dynamic colors
        String statusName = applicant.status != null ? applicant.status.toUpperCase() : "PENDING_APPROVAL";
        // The status is upper-cased first, so the comparison ignores case. A null status and any
        // value not matched here, including PENDING_APPROVAL, fall through to the "PENDING HQ
        // REVIEW" branch.
        if ("APPROVED".equals(statusName)) {
            holder.tvStatus.setText("APPROVED");
            // Every branch sets the text, the background tint and the text colour. A recycled
            // holder still carries the styling of its previous status, and these three values
            // replace it.
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DCFCE7")));
            holder.tvStatus.setTextColor(Color.parseColor("#15803D"));
        } else if ("INFO_REQUIRED".equals(statusName)) {
            holder.tvStatus.setText("INFO REQUIRED");
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));
            holder.tvStatus.setTextColor(Color.parseColor("#B45309"));
        } else if ("REJECTED".equals(statusName)) {
            holder.tvStatus.setText("REJECTED");
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
            holder.tvStatus.setTextColor(Color.parseColor("#B91C1C"));
        } else {
            holder.tvStatus.setText("PENDING HQ REVIEW");
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF9E6")));
            holder.tvStatus.setTextColor(Color.parseColor("#B45309"));
        }

        // 7. Registration Fee payment status display logic
        if ("PAID".equalsIgnoreCase(applicant.registrationFeeStatus)) {
            holder.tvRegFeeBadge.setVisibility(View.VISIBLE);
            String paidRefTxt = applicant.registrationFeeRef != null && !applicant.registrationFeeRef.isEmpty() ? " (" + applicant.registrationFeeRef + ")" : "";
            holder.tvRegFeeBadge.setText("Reg Fee: PAID" + paidRefTxt);
            // GONE removes the button from the layout instead of leaving an empty gap.
            holder.btnPayRegFee.setVisibility(View.GONE); // Already paid
        } else {
            // Both branches set the visibility of the badge and the button, because a recycled
            // holder may come from an applicant with the other fee status.
            holder.tvRegFeeBadge.setVisibility(View.GONE);
            holder.btnPayRegFee.setVisibility(View.VISIBLE);
            // A new listener replaces the one left over from the previous bind, so the tap reports
            // the applicant bound now. In the paid branch the old listener stays attached, but the
            // button is hidden.
            holder.btnPayRegFee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPayRegistrationFeeClicked(applicant);
                    }
                }
            });
        }

        // 8. Container card click forwarding
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(applicant);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return applicants != null ? applicants.size() : 0;
    }

    /**
     * Looks up the views once, when the holder is created, so binds do not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvId;
        TextView tvStatus;
        TextView tvName;
        TextView tvPhone;
        TextView tvGuarantor;
        TextView tvSuggestedAmount;
        TextView tvRegFeeBadge;
        /**
         * Typed as a plain View, so the layout can use any clickable view here.
         */
        View btnPayRegFee;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvId = itemView.findViewById(R.id.tv_app_id);
            tvStatus = itemView.findViewById(R.id.tv_app_status);
            tvName = itemView.findViewById(R.id.tv_app_name);
            tvPhone = itemView.findViewById(R.id.tv_app_phone);
            tvGuarantor = itemView.findViewById(R.id.tv_app_guarantor);
            tvSuggestedAmount = itemView.findViewById(R.id.tv_app_suggested_amount);
            tvRegFeeBadge = itemView.findViewById(R.id.tv_app_reg_fee_badge);
            btnPayRegFee = itemView.findViewById(R.id.btn_pay_reg_fee);
        }
    }
}
