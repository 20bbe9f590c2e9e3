/*
 * A base fragment that calls FontFactory.attach with its host activity each time it is attached or
 * inflated, before the framework's own handling runs.
 */
package com.mivavan.diary.core.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.AttributeSet;

import com.mivavan.diary.util.FontFactory;

public class BaseFragment extends Fragment {

    @Override
    public void onAttach(Activity activity) {
        FontFactory.attach(activity);

        super.onAttach(activity);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        FontFactory.attach(activity);

        super.onInflate(activity, attrs, savedInstanceState);
    }

    /**
     * An empty hook: calling it on this class does nothing, and subclasses may override it.
     */
    public void notifyDataChanged(){}

}
