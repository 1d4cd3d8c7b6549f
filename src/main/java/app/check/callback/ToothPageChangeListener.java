/*
 * Reacts to page changes in the tooth guide pager. The newly selected page's guide view and hint
 * fade in after 500 ms and are hidden again at 3200 ms. The page indicators are switched so only
 * the selected one shows as selected. The delayed actions are posted on the activity's handler and
 * skipped once the activity is finishing.
 */
package app.check.callback;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.aiforpet.pet.R;
import com.aiforpet.pet.activity.check.ToothCameraActivity;

public final class ToothPageChangeListener implements ViewPager.OnPageChangeListener {
    public final ToothCameraActivity activity;

    public ToothPageChangeListener(ToothCameraActivity toothCameraActivity) {
        this.activity = toothCameraActivity;
    }

    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public final void onPageSelected(int position) {
        this.activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // One Animation instance drives both the guide view and the hint view of the page.
            Animation fadeIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
            activity.pageGuideViews[position].startAnimation(fadeIn);
            activity.pageGuideViews[position].setVisibility(View.VISIBLE);

            activity.pageGuideHintViews[position].startAnimation(fadeIn);
            activity.pageGuideHintViews[position].setVisibility(View.VISIBLE);
        }, 500);
        // Each selection posts its own pair of delayed actions and none are cancelled, so flipping
        // pages quickly leaves earlier pages' hides still pending.
        this.activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            activity.pageGuideViews[position].setVisibility(View.GONE);
            activity.pageGuideViews[position].clearAnimation();
            activity.pageGuideHintViews[position].setVisibility(View.GONE);
            activity.pageGuideHintViews[position].clearAnimation();
        }, 3200);

        // selectedIndicators is indexed with the same bounds as unselectedIndicators, so the two
        // arrays are expected to have equal length.
        if (this.activity.unselectedIndicators.length > 0) {
            for (int index = 0; index < this.activity.unselectedIndicators.length; index++) {
                if (index == position) {
                    this.activity.selectedIndicators[index].setVisibility(View.VISIBLE);
                    this.activity.unselectedIndicators[index].setVisibility(View.GONE);
                } else {
                    this.activity.selectedIndicators[index].setVisibility(View.GONE);
                    this.activity.unselectedIndicators[index].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final void onPageScrollStateChanged(int state) {
    }
}
