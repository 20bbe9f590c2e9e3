// Stand-in for the Facebook SDK 3 FriendPickerFragment: shows no friends; the selection stays as set.
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

    private final List<GraphUser> mSelection = new ArrayList<GraphUser>();

    public FriendPickerFragment() {
    }

    public FriendPickerFragment(Bundle args) {
        setArguments(args);
    }

    public List<GraphUser> getSelection() {
        return new ArrayList<GraphUser>(mSelection);
    }

    public void setSelection(List<GraphUser> users) {
        mSelection.clear();
        mSelection.addAll(users);
    }
}
