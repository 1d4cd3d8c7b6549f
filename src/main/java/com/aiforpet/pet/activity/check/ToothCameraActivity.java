/*
 * Tooth check screen. After the base class has started the config request and downloads, onCreate
 * builds one guide page and one pair of indicator dots for each string in the tooth_guide_hints
 * array. The pages go into a ViewPager watched by ToothPageChangeListener. When the models are
 * ready, showStep(4) opens the camera preview with no frame callback.
 */
package com.aiforpet.pet.activity.check;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.check.callback.ToothConfigCallback;
import app.check.callback.ToothPageChangeListener;
import com.aiforpet.pet.R;

import network.ApiClient;

/**
 * The tooth check screen: gets its config and models, shows the swipeable guide pages and, at
 * step 4, the camera preview.
 */
public final class ToothCameraActivity extends CheckCameraActivity {
    public double blurBlur;
    public double blurDark;
    public double blurFar;
    public double classificationEtc;
    public double detectToothCenter;
    public double detectToothRight;
    public double detectToothLeft;

    /**
     * The four view arrays are indexed by guide page number, with one entry for each hint string.
     */
    public ViewPager guidePager;
    public View[] pageGuideViews;
    public View[] pageGuideHintViews;
    public View[] selectedIndicators;
    public View[] unselectedIndicators;

    public ToothCameraActivity() {
        // Four model files but only three version keys, so only the blur, classification and
        // detect versions are stored.
        super(R.layout.activity_tooth_camera, new String[]{"EnDTBL.tflite", "EnDTBLC.tflite", "EnDTCL.tflite", "EnDTDT.tflite"},
                "ModelDTBL", "ModelDTCL", "ModelDTDT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] hints = getResources().getStringArray(R.array.tooth_guide_hints);
        // Final so that the adapter below can keep returning these same page views.
        final View[] pages = new View[hints.length];
        pageGuideViews = new View[pages.length];
        pageGuideHintViews = new View[pages.length];
        selectedIndicators = new View[pages.length];
        unselectedIndicators = new View[pages.length];
        LinearLayout indicators = findViewById(R.id.indicators);
        for (int i = 0; i < pages.length; i++) {
            // Inflated without a parent; the adapter adds each page to the pager when the page is
            // instantiated.
            pages[i] = getLayoutInflater().inflate(R.layout.tooth_guide_page, null);
            pageGuideViews[i] = pages[i].findViewById(R.id.pageGuide);
            TextView hint = pages[i].findViewById(R.id.pageGuideHint);
            hint.setText(hints[i]);
            pageGuideHintViews[i] = hint;
            // Each page gets a selected and an unselected dot, and exactly one of them is visible:
            // page 0 starts selected, every other page starts unselected.
            selectedIndicators[i] = addIndicator(indicators, R.drawable.dot_selected, i == 0);
            unselectedIndicators[i] = addIndicator(indicators, R.drawable.dot_unselected, i != 0);
        }
        guidePager = findViewById(R.id.guidePager);
        guidePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page view is created once and only moved in and out of the container, so
                // destroyItem must remove it before the pager adds it again.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        guidePager.addOnPageChangeListener(new ToothPageChangeListener(this));
    }

    private View addIndicator(LinearLayout indicators, int drawable, boolean shown) {
        ImageView dot = new ImageView(this);
        dot.setImageResource(drawable);
        // Padding is in pixels.
        dot.setPadding(8, 8, 8, 8);
        dot.setVisibility(shown ? View.VISIBLE : View.GONE);
        indicators.addView(dot);
        return dot;
    }

    @Override
    protected ApiClient.ResponseCallback configCallback() {
        return new ToothConfigCallback(this);
    }

    @Override
    protected void onModelsReady() {
        showStep(4);
    }

    /** Step 4 is the capture step: the camera preview behind the guide pages. */
    public void showStep(int step) {
        // Any other step number does nothing here.
        if (step == 4) {
            openCamera(null);
        }
    }
}
