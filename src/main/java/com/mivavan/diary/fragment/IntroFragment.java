/*
 * Builds one page of an intro walkthrough from an IntroItem carried in the fragment's argument
 * bundle under the key "data". newInstance packs the item, and onCreateView reads it back to fill
 * a banner, a title, a summary and a "next" label. When the host is an IntroActivity, onCreateView
 * also wires that label to the activity's shared click listener.
 */
package com.mivavan.diary.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.IntroActivity;

public class IntroFragment extends Fragment {
    private TextView mNext;

    public static IntroFragment newInstance(IntroItem item) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", item);
        // Keeping the item in the arguments lets the framework restore the same page when it
        // recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-instantiate the fragment, so data
     * must come only through newInstance.
     */
    public IntroFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_intro, container, false);
        ImageView banner = (ImageView) rootView.findViewById(R.id.banner);
        IntroItem item = getArguments().getParcelable("data");
        // If setting the banner resource throws, for example on an invalid id, the banner falls
        // back to a plain drawable in the item's color.
        try {
            banner.setImageResource(item.bannerResId);
        } catch (Throwable t) {
            banner.setImageDrawable(new ColorDrawable(getResources().getColor(item.colorResId)));
        }
        TextView textTitle = (TextView) rootView.findViewById(R.id.text_title);
        TextView textSum = (TextView) rootView.findViewById(R.id.text_sum);
        mNext = (TextView) rootView.findViewById(R.id.next);

        textTitle.setText(item.titleResId);
        textSum.setText(item.sumResId);
        // Only positions 0 and 3 change the label's text and color, and every other page keeps the
        // layout's defaults. For example, position 3 shows the start_writing text in the secondary
        // text color.
        if (item.position == 0) {
            mNext.setText(R.string.next);
            mNext.setTextColor(getResources().getColor(R.color.text_hint));
        } else if (item.position == 3) {
            mNext.setText(R.string.start_writing);
            mNext.setTextColor(getResources().getColor(R.color.text_secondary));
        }

        FragmentActivity activity = getActivity();
        // The listener is attached only when the host is an IntroActivity; otherwise the label has
        // no click action.
        if (activity != null
                && activity instanceof IntroActivity) {
            mNext.setOnClickListener(((IntroActivity) activity).onClickListenerNext);
        }

        return rootView;
    }
}
