/*
 * Wraps each subclass's content view in slide_layout so the user can drag the screen away to close
 * it. Both setContentView overloads end in the View version, which inflates the wrapper, puts the
 * given view into content_view and adds a slide listener that fades mPreview and finishes the
 * activity once the panel is fully slid. If any step throws, the plain view is set instead and the
 * slide setup may be left out, which setSlideable guards against.
 */
package com.mivavan.diary.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.util.Logging;

public abstract class SlidingActivity extends BaseActivity {
    private SlidingLayout mSlideLayout;
    View mPreview;

    @Override
    public void setContentView(int layoutResID) {
        // Layout IDs are inflated without a parent and passed to the View overload so they get
        // wrapped too.
        setContentView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        try {
            View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.slide_layout, null);
            super.setContentView(v);
            mPreview = v.findViewById(R.id.iv_preview);
            FrameLayout cols = (FrameLayout) v
                    .findViewById(R.id.content_view);
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
            cols.addView(view);
            // Found through the activity, which works only because v was made the content view
            // above.
            mSlideLayout = (SlidingLayout) findViewById(R.id.slide_layout);
            mSlideLayout.setShadowResource(R.drawable.sliding_back_shadow);
            mSlideLayout.setSliderFadeColor(Color.TRANSPARENT);
            mSlideLayout.setPanelSlideListener(new SlidingLayout.SimpleSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    if (slideOffset <= 0)
                        return;
                     // Preview fades twice as fast as the slide: offset 0.25 gives a = 0.5 and
                     // alpha 0.5, and any offset from 0.5 up clamps a to 1 and alpha to 0.
                     if (slideOffset < 1) {
                         float a = slideOffset * 2;
                         a = a > 1 ? 1 : a;
                        mPreview.setAlpha(1 - a);
                    } else {
                        mPreview.setAlpha(0);
                        // A full slide finishes the activity with no exit animation.
                        SlidingActivity.this.finish();
                        overridePendingTransition(0, 0);
                    }
                }
            });
            // Sliding is on by default; subclasses can turn it off through setSlideable.
            setSlideable(true);
        } catch (Throwable e) {
            super.setContentView(view);
            Logging.e(e);
        }
    }

    public void setSlideable(boolean slideable) {
        if (mSlideLayout != null) {
            mSlideLayout.setSlideable(slideable);
        }
    }
}
