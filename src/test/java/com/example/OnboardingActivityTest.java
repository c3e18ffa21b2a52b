/*
 * Drives OnboardingActivity through its slides. Two taps on the action button must reach the last
 * of three pages, where the button reads Get Started and Skip is hidden. From there a third tap,
 * or a Skip tap from the first page, must start SignInActivity and clear DataManager's
 * first-launch flag.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.example.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest extends AppTestBase {

    @Test
    public void threeSlidesThenGetStartedOpensSignInOnce() {
        OnboardingActivity activity = launch(OnboardingActivity.class);
        ViewPager2 pager = activity.findViewById(R.id.vp_onboarding);
        assertEquals(3, pager.getAdapter().getItemCount());
        click(activity, R.id.btn_onboard_action);
        click(activity, R.id.btn_onboard_action);
        // Pages count from 0, so two Next taps land on index 2, the third and last slide.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Get Started", text(activity, R.id.btn_onboard_action));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_onboard_skip).getVisibility());
        click(activity, R.id.btn_onboard_action);
        expectStarted(SignInActivity.class);
        assertFalse(DataManager.getInstance(app).isFirstLaunch());
    }

    @Test
    public void skipFinishesOnboarding() {
        OnboardingActivity activity = launch(OnboardingActivity.class);
        click(activity, R.id.btn_onboard_skip);
        expectStarted(SignInActivity.class);
        assertFalse(DataManager.getInstance(app).isFirstLaunch());
    }
}
