/*
 * Base fragment that passes the host activity to FontFactory.attach both when the fragment is
 * attached and when it is inflated from a layout. It also calls Analytics.sendScreen with that
 * activity on every start, so the call repeats each time the fragment becomes visible again.
 */
package com.mivavan.diary.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.AttributeSet;

import com.mivavan.analytics.Analytics;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.util.FontFactory;

public class BaseFragment extends Fragment {

    /**
     * Casts the host to BaseActivity, which throws ClassCastException under any other host and
     * returns null before attach.
     */
    BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        FontFactory.attach(activity);
        super.onAttach(activity);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attributeSet, Bundle savedInstanceState) {
        FontFactory.attach(activity);
        super.onInflate(activity, attributeSet, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreen(getActivity());
    }
}
