// Stand-in for support-v13's FragmentStatePagerAdapter (shortened s): pages are android.app.Fragments, whose state is kept when they leave the pager.
package android.support.v7;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages android.app.Fragment objects through one shared FragmentTransaction. instantiateItem and
 * destroyItem add to it, and finishUpdate commits it, while a page that is removed keeps its saved
 * state for the next time it is created.
 */
public abstract class s extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    private FragmentTransaction mTransaction;
    private Fragment mPrimary;

    public s(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment for a page. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mFragments.size() && mFragments.get(position) != null)
            return mFragments.get(position);
        Fragment fragment = getItem(position);
        if (position < mSavedState.size() && mSavedState.get(position) != null)
            fragment.setInitialSavedState(mSavedState.get(position));
        while (mFragments.size() <= position)
            mFragments.add(null);
        mFragments.set(position, fragment);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (mSavedState.size() <= position)
            mSavedState.add(null);
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < mFragments.size())
            mFragments.set(position, null);
        transaction().remove(fragment);
    }

    /** The primary page alone shows its menu and is marked visible to the user. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == mPrimary)
            return;
        if (mPrimary != null) {
            mPrimary.setMenuVisibility(false);
            mPrimary.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        mPrimary = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i) != null && mFragments.get(i).isAdded())
                mFragmentManager.putFragment(state, "f" + i, mFragments.get(i));
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable parcel, ClassLoader loader) {
        if (parcel == null)
            return;
        Bundle state = (Bundle) parcel;
        state.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        Parcelable[] states = state.getParcelableArray("states");
        if (states != null) {
            for (Parcelable saved : states)
                mSavedState.add((Fragment.SavedState) saved);
        }
        for (String key : state.keySet()) {
            if (key.startsWith("f")) {
                int position = Integer.parseInt(key.substring(1));
                Fragment fragment = mFragmentManager.getFragment(state, key);
                if (fragment != null) {
                    while (mFragments.size() <= position)
                        mFragments.add(null);
                    fragment.setMenuVisibility(false);
                    mFragments.set(position, fragment);
                }
            }
        }
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null)
            mTransaction = mFragmentManager.beginTransaction();
        return mTransaction;
    }
}
