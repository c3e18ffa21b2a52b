/*
 * Runs a three-page intro: a pager of fixed slides, page dots that widen for the current page, and
 * one button that advances the pager or, on the last page, finishes. The screen draws edge to
 * edge, and inset listeners pad the top bar and the bottom controls clear of the system bars. Skip
 * and the final button share one exit path, which also finishes this screen, so back does not
 * return to it.
 */
package com.example;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.example.adapter.OnboardingAdapter;
import com.example.data.DataManager;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding — {@code activity_onboarding.xml}. Skip / dots / Next / Get Started. Completes by
 * marking first launch done and opening sign-in.
 */
public class OnboardingActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private MaterialButton btnAction;
    private View btnSkip;
    private View dot1;
    private View dot2;
    private View dot3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the transparent status and navigation bars. Status bar icons are
        // set to the light style and navigation bar icons to the dark style.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(true);
        }
        setContentView(R.layout.activity_onboarding);

        View topBar = findViewById(R.id.layout_onboard_top_bar);
        if (topBar != null) {
            // Top padding is recomputed as the inset plus 10dp rather than added to the current
            // value, so repeated inset passes do not make it grow. A 24px inset at density 2 gives
            // 24 + 20 = 44px. The insets are returned unconsumed so other views still receive
            // them.
            ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(
                        v.getPaddingLeft(),
                        insets.top + (int) (10 * getResources().getDisplayMetrics().density),
                        v.getPaddingRight(),
                        v.getPaddingBottom());
                return windowInsets;
            });
        }

        View bottomControls = findViewById(R.id.layout_bottom_controls);
        if (bottomControls != null) {
            // Applies the same approach to the bottom edge with 18dp, keeping the other three
            // paddings.
            ViewCompat.setOnApplyWindowInsetsListener(bottomControls, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        insets.bottom + (int) (18 * getResources().getDisplayMetrics().density));
                return windowInsets;
            });
        }

        viewPager = findViewById(R.id.vp_onboarding);
        btnAction = findViewById(R.id.btn_onboard_action);
        btnSkip = findViewById(R.id.btn_onboard_skip);
        dot1 = findViewById(R.id.dot_1);
        dot2 = findViewById(R.id.dot_2);
        dot3 = findViewById(R.id.dot_3);

        // The hard-coded 2 in the page callback, the click handler and updateDots is the last
        // index of this three-slide list, so changing the slide count means changing those too.
        List<OnboardingAdapter.SlideItem> slides = new ArrayList<>();
        slides.add(
                new OnboardingAdapter.SlideItem(
                        getString(R.string.onboarding_title_1),
                        getString(R.string.onboarding_desc_1),
                        R.drawable.kua_onboarding_woman));
        slides.add(
                new OnboardingAdapter.SlideItem(
                        getString(R.string.onboarding_title_2),
                        getString(R.string.onboarding_desc_2),
                        R.drawable.kua_support));
        slides.add(
                new OnboardingAdapter.SlideItem(
                        getString(R.string.onboarding_title_3),
                        getString(R.string.onboarding_desc_3),
                        R.drawable.kua_grow));

        OnboardingAdapter adapter = new OnboardingAdapter(slides);
        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        updateDots(position);
                        // On the last page the button changes to the get-started text and Skip is
                        // hidden, because the button itself now finishes.
                        if (position == 2) {
                            btnAction.setText(R.string.btn_get_started);
                            btnSkip.setVisibility(View.GONE);
                        } else {
                            btnAction.setText(R.string.btn_next);
                            btnSkip.setVisibility(View.VISIBLE);
                        }
                    }
                });

        btnAction.setOnClickListener(
                v -> {
                    int current = viewPager.getCurrentItem();
                    if (current < 2) {
                        // Advances with animation. The page callback then updates the dots, the
                        // button label and Skip.
                        viewPager.setCurrentItem(current + 1, true);
                    } else {
                        finishOnboarding();
                    }
                });

        btnSkip.setOnClickListener(v -> finishOnboarding());
    }

    private void updateDots(int position) {
        setDotActive(dot1, position == 0);
        setDotActive(dot2, position == 1);
        setDotActive(dot3, position == 2);
    }

    /**
     * An active dot is 26dp wide with a pill background tinted in the primary colour. An inactive
     * dot is 8dp with its own drawable, and its tint is cleared so an earlier tint does not
     * linger. setLayoutParams applies the width change, since changing the params object alone
     * does not apply it.
     */
    private void setDotActive(View dot, boolean active) {
        android.view.ViewGroup.LayoutParams params = dot.getLayoutParams();
        if (active) {
            params.width = (int) (26 * getResources().getDisplayMetrics().density);
            dot.setBackgroundResource(R.drawable.bg_badge_pill);
            dot.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getColor(R.color.kua_primary)));
        } else {
            params.width = (int) (8 * getResources().getDisplayMetrics().density);
            dot.setBackgroundResource(R.drawable.bg_pin_dot_inactive);
            dot.setBackgroundTintList(null);
        }
        dot.setLayoutParams(params);
    }

    private void finishOnboarding() {
        DataManager.getInstance(this).setFirstLaunchCompleted();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }
}
