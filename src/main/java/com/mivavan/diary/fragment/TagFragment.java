/*
 * Shows a diary's tags as a tag cloud placed as the header of the item list, and lists the diary
 * items of the selected tags below it. Selecting or deleting a tag in the cloud rebuilds the list
 * through refreshListWithListTag, which reads items from mDb and puts them into the current diary
 * before the adapter is recreated. Items checked in action mode can be given a new set of tags in
 * the background, after which both the cloud and the list are reloaded. Adding or editing tags
 * opens TagActivity, and a successful result reloads the cloud.
 */
package com.mivavan.diary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.TagActivity;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.editor.IntentUtils;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.view.TagCloudLinkView;
import com.mivavan.util.AsyncTaskCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagFragment extends AbstractDiaryFragment {
	/**
	 * Tags of the present diary as returned by mDb; entries with a negative id are handled apart
	 * when filtering and are not offered for assignment.
	 */
	ArrayList<Tags> mListArrayListTag;
	private TagCloudLinkView mTagCloudLinkEmpty;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the assign task, so the two steps
	 * share it through this field.
	 */
	ProgressDialog loaddingDialog;

	/**
	 * Selects the first tag with a count above zero, if there is one; if every count is zero,
	 * nothing is selected.
	 */
	final void addFirstTagToSelect() {
		for (Tags tag : mListArrayListTag) {
			if (tag.getCount() > 0) {
				mTagCloudLinkEmpty.selectTag(tag);
				break;
			}
		}
	}

	private void addtagToView(TagCloudLinkView view) {
		// When the list is null or empty, the view's existing tags are not cleared, so drawTags
		// redraws whatever the view already holds.
		if (mListArrayListTag != null && !mListArrayListTag.isEmpty()) {
			view.removeAll();
			for (Tags tag : mListArrayListTag) {
				view.add(tag);
			}
		}

		view.drawTags();
	}

	final void applyAssignListTag(final ArrayList<Tags> list) {
		// Every checked item gets its tag list replaced by the same chosen list and is flagged
		// with setNeedSync(1) before it is written back; selecting nothing therefore leaves the
		// items with an empty tag list.
		new AsyncTaskCompat<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<DiaryItem> listCheck = mAdapterDiaryItem.getListCheck();
				for (DiaryItem diaryItem : listCheck) {
					diaryItem.setArrayListTags(list);
					diaryItem.setNeedSync(1);
					mDb.updateDiaryItem(diaryItem);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					TaskService.postDiaryItems(getMainActivity());

					if (loaddingDialog != null && loaddingDialog.isShowing())
						loaddingDialog.dismiss();

					refreshTagView();
					refreshListWithListTag();
					if (mActionMode != null) {
						mActionMode.finish();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				// The progress dialog cannot be cancelled, which keeps the user from acting while
				// the database writes are still running.
				loaddingDialog = new ProgressDialog(context);
				loaddingDialog.setTitle("");
				loaddingDialog.setCancelable(false);
				loaddingDialog.show();
				super.onPreExecute();
			}

		}.executeParalel();
	}

	@Override
	protected boolean checkCanDeleteItem(ArrayList<DiaryItem> list) {
		if (list.isEmpty() || mDiary.isOwner()) {
			return true;
		}

		// For a writer who is not the owner, a single checked item that canSelectItem rejects
		// blocks the whole deletion.
		if (mDiary.canWrite()) {
			for (DiaryItem diaryItem : list) {
				if (!canSelectItem(diaryItem)) {
					return false;
				}
			}
			return true;
		}

		return true;
	}

	final void refreshListWithListTag() {
		try {
			ArrayList<DiaryItem> listDiaryItem = new ArrayList<DiaryItem>();
			// If no tag is selected, the list stays empty and the diary is given no items.
			if (mTagCloudLinkEmpty != null
					&& !mTagCloudLinkEmpty.getmTagsSelected(true).isEmpty()) {
				for (Tags tags : mTagCloudLinkEmpty.getmTagsSelected(true)) {
					// Tags with an id of zero or more add their items to the list that accumulates
					// across tags; a negative id instead adds what getListDiaryItemNoInTag returns
					// for the present diary. For example, selecting tags 3 and -1 merges both
					// results, which are then sorted by time.
					if (tags.getId() >= 0) {
						listDiaryItem = mDb.getListDiaryItemInTag(tags,
								listDiaryItem);
					} else {
						ArrayList<DiaryItem> listdiaryItemInTag = mDb
								.getListDiaryItemNoInTag(tags,
										mConf.getDiaryPresent());
						listDiaryItem.addAll(listdiaryItemInTag);
					}
				}

				try {
					Collections.sort(listDiaryItem,
							new DiaryItem.ComparatorByTime());
				} catch (Throwable e) {
					Logging.e(e);
				}
			}

			mDiary = getDiary();
			if (mDiary != null) {
				mDiary.setArrayListDiaryItem(listDiaryItem);
				mTextEmpty.setText(R.string.empty_diary_item);
				createAdapterAndNotifi();
				setModePullListView();
			}
		} catch (Throwable e) {
			FabricHelper.report(this, "refreshListWithListTag fail", e);
		}
	}

	final void refreshTagView() {
		try {

			// Exceptions from the reload or from posting pending tags are swallowed silently, so a
			// failure leaves the old cloud on screen.
			mListArrayListTag = mDb.getTagsByDiary(mConf.getDiaryPresent(),
					true);
			addtagToView(mTagCloudLinkEmpty);

			TaskService.postPendingTags(getMainActivity());

		} catch (Throwable e) {
		}
	}

	@Override
	protected void actionModeEnable() {
		// Tag clicks are turned off while items are being selected and turned back on in
		// actionModedisable.
		mTagCloudLinkEmpty.setClickable(false);
		super.actionModeEnable();
	}

	@Override
	protected void actionModedisable() {
		mTagCloudLinkEmpty.setClickable(true);
		super.actionModedisable();
	}

	@Override
	protected void assignListTag() {
		// Counts only the tags with a non-negative id. The dialog then shows the first size
		// entries, so a checked position is used directly as an index into mListArrayListTag.
		int size = mListArrayListTag.size();
		for (int i = 0; i < mListArrayListTag.size(); i++) {
			if (mListArrayListTag.get(i).getId() < 0) {
				size--;
			}
		}

		final ArrayList<Tags> list = new ArrayList<Tags>();
		// With no checked items or no assignable tags the action mode simply ends; the "no tag"
		// toast appears only when size is exactly zero.
		if (mAdapterDiaryItem.getListCheck().isEmpty() || size <= 0) {
			if (size == 0) {
				Toast.makeText(context, R.string.not_tag, Toast.LENGTH_LONG)
						.show();
			}
			if (mActionMode != null)
				mActionMode.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			CharSequence[] list2 = new CharSequence[size];
			for (int i = 0; i < size; i++)
				list2[i] = mListArrayListTag.get(i).getKey();

			builder.setTitle(R.string.assign_tag)
					.setMultiChoiceItems(list2, null,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int position, boolean isChecked) {

									if (isChecked) {
										list.add(mListArrayListTag
												.get(position));
									}

									else {
										list.remove(mListArrayListTag
												.get(position));
									}

								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									applyAssignListTag(list);
									dialog.dismiss();
								}
							}).create().show();

		}
	}

	public void configTag() {
		Intent intent = new Intent(context, TagActivity.class);
		intent.putExtra("EXTRA_DIARY_ID", mDiary.getId());
		// Request code 104 is matched in onActivityResult to reload the tags.
		IntentUtils.startPreviewActivityFromFragment(this, intent, 104);
	}

	@Override
	protected int getLayoutMenu() {
		return R.menu.menu_main_action_mode_tag;
	}

	@Override
	protected void getNewDiaryItemBundle(Bundle bundle) {
		super.getNewDiaryItemBundle(bundle);
		// A new item starts with the current time and the tags now selected in the cloud.
		bundle.putLong("EXTRA_TS", System.currentTimeMillis());
		bundle.putParcelableArrayList("EXTRA_TAG",
				mTagCloudLinkEmpty.getmTagsSelected(false));
	}

	@Override
	protected boolean hasAssignTag() {
		return mDiary.canWrite();
	}

	@Override
	protected View inflateRootLayout(LayoutInflater inflater,
			ViewGroup container) {
		return inflater.inflate(R.layout.fragment_tag, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes respond the same way: RESULT_OK reloads the tag cloud, and any other
		// result changes nothing.
		if (requestCode == 104) {
			if (resultCode == Activity.RESULT_OK) {
				refreshTagView();
			}
		} else if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				refreshTagView();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_fragment_tag, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_create_tag:
			configTag();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void populateData(int status) {
		// The status argument is not used; each call rebuilds the list from the current tag
		// selection.
		refreshListWithListTag();
		updateButtonNewItem();
	}

	@Override
	protected void setupViews(View v, ViewGroup container) {
		super.setupViews(v, container);

		// The header layout depends on the theme style, and style 1 uses its own variant.
		View view = LayoutInflater.from(context).inflate(
				ThemeManager.get().getStyle() == 1 ? R.layout.include_tag_style_1
						: R.layout.include_tag, container, false);
		ThemeManager.get().applyCardBg(view);
		mTagCloudLinkEmpty = (TagCloudLinkView) view
				.findViewById(R.id.tag_cloud);
		mListArrayListTag = mDb.getTagsByDiary(mConf.getDiaryPresent(), true);
		mTagCloudLinkEmpty
				.setOnTagListener(new TagCloudLinkView.OnTagCalBackListener() {

					@Override
					public void onTagClick() {
						// Tapping a tag ends any open action mode, so checked items are not
						// carried over to a different filtered list.
						if (mActionMode != null) {
							mActionMode.finish();
						}
					}

					@Override
					public void onTagDeleted(Tags tag, int deleteCount) {
						refreshListWithListTag();
					}

					@Override
					public void onTagSelected(Tags tag, int total) {
						refreshListWithListTag();
					}
				});
		addtagToView(mTagCloudLinkEmpty);
		// The first selection and list fill are posted to run after the cloud has been drawn;
		// addtagToView only added the tags just before.
		mTagCloudLinkEmpty.post(new Runnable() {

			@Override
			public void run() {
				addFirstTagToSelect();
				refreshListWithListTag();

			}
		});

		setHasOptionsMenu(true);
		// The tag cloud is added as a header of the recycler, so it scrolls with the items.
		mRecycleView.addHeaderView(view);
	}

	@Override
	protected void updateWhenDeleteFinish() {
		// After a deletion the tags are reloaded from the database before the adapter is told to
		// redraw.
		refreshTagView();
		notifyDataSetChanged();
	}

}
