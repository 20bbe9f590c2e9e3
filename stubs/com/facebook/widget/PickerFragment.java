// Stand-in for the Facebook SDK 3 PickerFragment: a list that loads no one, with a Done button.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;

public abstract class PickerFragment<T> extends Fragment {

    public interface OnErrorListener {
        void onError(PickerFragment<?> fragment, FacebookException error);
    }

    public interface OnDoneButtonClickedListener {
        void onDoneButtonClicked(PickerFragment<?> fragment);
    }

    private OnDoneButtonClickedListener mDoneListener;

    /** Loading no one never fails, so the listener is not called. */
    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
        mDoneListener = listener;
    }

    /** Loads the list: Facebook gives no one here. */
    public void loadData(boolean forceReload) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView empty = new TextView(getActivity());
        empty.setText("No one to pick");
        root.addView(empty);
        Button done = new Button(getActivity());
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDoneListener != null)
                    mDoneListener.onDoneButtonClicked(PickerFragment.this);
            }
        });
        root.addView(done);
        return root;
    }
}
