// Stand-in for ViewPagerIndicator's TitlePageIndicator: shows the title of the pager's current page, following page changes.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TitlePageIndicator extends TextView {

    private ViewPager mPager;

    public TitlePageIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        // The library throws IllegalStateException when the pager has no adapter, while this stub
        // shows an empty title.
        showTitle();
    }

    private void showTitle() {
        if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 0)
            setText(mPager.getAdapter().getPageTitle(mPager.getCurrentItem()));
        else
            setText("");
    }
}
