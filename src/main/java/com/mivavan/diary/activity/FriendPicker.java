/*
 * Shows a friend-picking fragment from the Facebook SDK and keeps the chosen friends on the
 * DiaryApplication object, not in a result intent. onStart puts the stored selection back on the
 * fragment before loading friends. The Done button saves the fragment's current selection back to
 * the application and finishes with RESULT_OK. Errors from the fragment or from onStart all go to
 * onError.
 */
package com.mivavan.diary.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import java.util.List;

public class FriendPicker extends FragmentActivity {

	/**
	 * Set in onCreate, either as a new instance or as the one the fragment manager restored;
	 * onStart and both listeners rely on it being non-null.
	 */
	FriendPickerFragment friendPickerFragment;

	final void onError(Exception error) {

		Toast.makeText(FriendPicker.this, "bug", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_friends_activity);

		FragmentManager manager = getSupportFragmentManager();

		// A new fragment is added only on first creation; after recreation the manager already
		// holds the restored one, and adding again would put a second picker in the container.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			friendPickerFragment = new FriendPickerFragment(args);
			manager.beginTransaction()
					.add(R.id.friend_picker_fragment, friendPickerFragment)
					.commit();
		} else {
			friendPickerFragment = (FriendPickerFragment) manager
					.findFragmentById(R.id.friend_picker_fragment);
		}

		// Listeners are attached on both creation paths, so a restored fragment also reports to
		// this activity instance.
		friendPickerFragment
				.setOnErrorListener(new PickerFragment.OnErrorListener() {
					@Override
					public void onError(PickerFragment<?> fragment,
							FacebookException error) {
						FriendPicker.this.onError(error);
					}
				});

		friendPickerFragment
				.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
					@Override
					public void onDoneButtonClicked(PickerFragment<?> fragment) {
						((DiaryApplication) getApplication())
								.setSelectedUsers(friendPickerFragment
										.getSelection());
						// The result intent carries no data; the caller reads the selection back
						// from the application object.
						setResult(Activity.RESULT_OK, null);
						finish();
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Restore the previously selected friends before loading
			List<GraphUser> users = ((DiaryApplication) getApplication())
					.getSelectedUsers();
			// A null or empty stored list leaves the fragment's own selection as it is.
			if (users != null && !users.isEmpty()) {
				friendPickerFragment.setSelection(users);
			}

			friendPickerFragment.loadData(false);
		} catch (Exception ex) {
			// Any exception from restoring or loading is turned into a short toast instead of
			// escaping from onStart.
			onError(ex);
		}
	}

}
