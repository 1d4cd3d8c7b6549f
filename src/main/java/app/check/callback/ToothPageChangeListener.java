package app.check.callback;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.aiforpet.pet.R;
import com.aiforpet.pet.activity.check.ToothCameraActivity;

/**
 * Shows the selected page's guide briefly and keeps the page indicator dots in step with the
 * ViewPager.
 */
public final class ToothPageChangeListener implements ViewPager.OnPageChangeListener {
    public final ToothCameraActivity activity;

    public ToothPageChangeListener(ToothCameraActivity toothCameraActivity) {
        this.activity = toothCameraActivity;
    }

    public final void onPageScrolled(int i, float f, int i2) {
    }

    public final void onPageSelected(int i) {
        // The guide fades in 500 ms after selection and is hidden at 3200 ms, so it stays up for
        // about 2.7 s. Each pair of runnables captures its own page index, so fast swiping leaves
        // earlier pages' runnables queued.
        this.activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // One Animation instance drives both views so they fade together.
            Animation loadAnimation2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
            activity.pageGuideViews[i].startAnimation(loadAnimation2);
            activity.pageGuideViews[i].setVisibility(0);

            activity.pageGuideHintViews[i].startAnimation(loadAnimation2);
            activity.pageGuideHintViews[i].setVisibility(0);
        }, 500);
        this.activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            activity.pageGuideViews[i].setVisibility(8);
            activity.pageGuideViews[i].clearAnimation();
            activity.pageGuideHintViews[i].setVisibility(8);
            activity.pageGuideHintViews[i].clearAnimation();
        }, 3200);

        if (this.activity.unselectedIndicators.length > 0) {
            // Assumes selectedIndicators is at least as long as unselectedIndicators.
            for (int i2 = 0; i2 < this.activity.unselectedIndicators.length; i2++) {
                if (i2 == i) {
                    this.activity.selectedIndicators[i2].setVisibility(View.VISIBLE);
                    this.activity.unselectedIndicators[i2].setVisibility(View.GONE);
                } else {
                    this.activity.selectedIndicators[i2].setVisibility(View.GONE);
                    this.activity.unselectedIndicators[i2].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final void onPageScrollStateChanged(int i) {
    }
}
