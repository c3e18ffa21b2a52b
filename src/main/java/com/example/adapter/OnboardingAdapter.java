/*
 * Turns a list of SlideItem values into pages. onCreateViewHolder inflates one slide layout and
 * looks up its icon, title and description views once in a ViewHolder. onBindViewHolder then
 * copies the fields of the slide at each position into those views. The number of pages is always
 * the size of the list passed to the constructor.
 */
package com.example.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.R;

import java.util.List;

/**
 * Pages of the onboarding ViewPager2, one slide each.
 */
public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.ViewHolder> {

    /**
     * An immutable slide. Its package-private final fields are read directly by onBindViewHolder.
     */
    public static class SlideItem {
        final String title;
        final String description;
        /**
         * A drawable resource id, handed to ImageView.setImageResource when the slide is bound.
         */
        final int imageRes;

        public SlideItem(String title, String description, int imageRes) {
            this.title = title;
            this.description = description;
            this.imageRes = imageRes;
        }
    }

    private final List<SlideItem> slides;

    public OnboardingAdapter(List<SlideItem> slides) {
        // The caller's list is kept as given, not copied, so positions index straight into it.
        this.slides = slides;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the parent's layout params, while leaving
        // RecyclerView to attach the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_onboarding_slide, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position runs from 0 to getItemCount() - 1, so get never goes out of range here.
        SlideItem slide = slides.get(position);
        holder.imgIcon.setImageResource(slide.imageRes);
        holder.tvTitle.setText(slide.title);
        holder.tvDesc.setText(slide.description);
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView tvTitle;
        TextView tvDesc;

        /**
         * Views are looked up once per holder. Later binds of a recycled holder reuse these
         * references.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.img_slide_icon);
            tvTitle = itemView.findViewById(R.id.tv_slide_title);
            tvDesc = itemView.findViewById(R.id.tv_slide_desc);
        }
    }
}
