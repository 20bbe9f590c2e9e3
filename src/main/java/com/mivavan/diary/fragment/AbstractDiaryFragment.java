/*
 * Lists the items of the diary whose id Config holds, in a staggered RecyclerView, with a floating
 * button to create items, an action mode for multi-select delete or tag assignment, and an ad row
 * for non-premium users. populateData reads the diary from DbHelper. If it is a server diary with
 * no local items that still reports data, it asks TaskService to download and waits for a
 * broadcast; otherwise it goes straight to downloadDone, which rebuilds the adapter. The receiver
 * registered in onCreateView and unregistered in onDestroyView routes TaskService results back
 * into populateData, downloadDone and syncDiaryDone. Subclasses supply the root layout and may
 * override the protected hooks.
 */
package com.mivavan.diary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.activity.DiaryManager;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.fragment.BaseFragment;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.dialog.CreateDiaryDialog;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.editor.IntentUtils;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.view.CircularProgressView;
import com.mivavan.diary.view.Recycler.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mivavan.util.AsyncTaskCompat;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class AbstractDiaryFragment extends BaseFragment implements View.OnClickListener,
		ObservableScrollViewCallbacks {
	/**
	 * Set from getActivity() in onCreateView and used for the database, Config, toasts and
	 * intents.
	 */
	protected Context context;
	/**
	 * Re-read from the database by populateData, downloadDone and showDiaryByMonth, so it always
	 * reflects the last such call.
	 */
	protected Diary mDiary;
	protected Config mConf;

	protected DbHelper mDb;

	protected ActionMode mActionMode;

	public ObservableRecyclerView mRecycleView;
	FloatingActionButton mBtn_NewDiaryItem;
	protected TextView mTextEmpty;
	/**
	 * The adapter is built with this same list, so refilling it or removing from it changes what
	 * the adapter shows; being final keeps that shared reference fixed.
	 */
	final public ArrayList<DiaryItem> data = new ArrayList<DiaryItem>();
	public DiaryAdapter mAdapterDiaryItem;
	/**
	 * Set when item creation starts from the button or from the DiaryManager result; cleared when
	 * the editor result arrives or an existing item is opened.
	 */
	protected boolean addNew = false;
	protected boolean mHidden = false;
	/**
	 * When set, the next "load_data_diary_item" broadcast clears it, dismisses the progress dialog
	 * and reports a failed sync if the diary still has no server id.
	 */
	protected boolean pedding_sharing = false;
	/**
	 * Refreshed in every onResume; while false, the editor is never opened and a toast is shown
	 * instead.
	 */
	private boolean check_folder_cache = true;
	protected CircularProgressView mLoadMoreProgress;
	/**
	 * True means a load-more request is running or loading more is blocked; loadmoreDiary only
	 * sends a request while it is false.
	 */
	protected boolean mLoadMore;

	/**
	 * Needs mDiary to be non-null. The adapter is created once and afterwards only reloaded with
	 * the current diary, while the callback is installed again on every call.
	 */
	public void createAdapterAndNotifi() {
		data.clear();
		data.addAll(mDiary.getArrayListDiaryItem());
		if (mAdapterDiaryItem == null) {
			mAdapterDiaryItem = new DiaryAdapter(context, mDiary, data);
		}
		mAdapterDiaryItem.reloadDiary(mDiary);
		updateStateRefresh(mConf.isLogin());
		mAdapterDiaryItem.setCallback(new DiaryAdapter.Callback() {

			@Override
			public void onloadMore() {
				// Passes through hasLoadMore, so subclasses keeping the default false never
				// request more items.
				loadmoreDiary(hasLoadMore());

			}

			@Override
			public void onItemLongClick(DiaryItem item) {
                try {
                    // Only the first long-press starts action mode; later ones just add the item
                    // to the selection.
                    if (mActionMode == null) {
                        mActionMode = ((BaseActivity) getActivity())
                                .startSupportActionMode(mActionModeCallback);
                        actionModeEnable();
                        // The toolbar is forced visible here only if startSupportActionMode
                        // returned null.
                        updateStateRefresh(mActionMode == null);
                    }
                    selectedItem(item);
                }catch (Throwable e){
                    e.printStackTrace();
                    // On any failure the action mode is finished, so onDestroyActionMode clears
                    // the selection and restores the button.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }

			}

			@Override
			public void onItemClick(View v, DiaryItem item) {
				onItemClickAdapter(v, item);
			}
		});
		// Attached only on the first build; later calls reuse the same adapter instance.
		if (mRecycleView.getAdapter() == null) {
			mRecycleView.setAdapter(mAdapterDiaryItem);
		}
		// Appends an ad row after every rebuild unless the user is premium.
		addAd(null);
		notifyDataSetChanged();
	}

	protected void assignListTag() {

	}

	/**
	 * Default allows any selection to be deleted; when a subclass returns false, the delete action
	 * shows a permission toast instead.
	 */
	protected boolean checkCanDeleteItem(ArrayList<DiaryItem> mListCheck) {
		return true;
	}

	/**
	 * onUpOrCancelMotionEvent also refuses to hide the toolbar while mActionMode is set.
	 */
	protected void actionModeEnable() {
		mBtn_NewDiaryItem.hide(true);
		if (getMainActivity().toolbarIsHidden()) {
			getMainActivity().showToolbar(mRecycleView);
		}
	}

	protected void actionModedisable() {

		mBtn_NewDiaryItem.show(true);
		if (getMainActivity().toolbarIsHidden()) {
			getMainActivity().showToolbar(mRecycleView);
		}

	}

	protected abstract View inflateRootLayout(LayoutInflater inflater,
			ViewGroup container);

	/**
	 * Returns null when the fragment is detached, because getMainActivity then casts a null
	 * activity.
	 */
	protected Diary getDiary() {
		MainActivity mActivity = getMainActivity();
		return mActivity != null ? mActivity.getSelectedDiary() : null;
	}

	private void checkCacheFolderGood() {
		check_folder_cache = DiaryApplication
				.checkFolderCacheSave(getActivity());

	}

	/**
	 * Logged-in users get maskdeleteDiaryItem and logged-out users get deleteOneDiaryItem. Each
	 * item is published as soon as it is handled, and after the loop the list is reloaded and
	 * TaskService.deletePendingDiaryItems is called.
	 */
	public void deleteListCheck(final ArrayList<DiaryItem> mListCheck) {
		new AsyncTaskCompat<ArrayList<DiaryItem>, DiaryItem, Void>() {
			@Override
			protected Void doInBackground(ArrayList<DiaryItem>... params) {

				for (DiaryItem i : params[0]) {
					if (mConf.isLogin()) {
						mDb.maskdeleteDiaryItem(i);
					} else {
						mDb.deleteOneDiaryItem(i);
					}
					publishProgress(i);
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(DiaryItem... values) {
				// Runs on the UI thread, so the list shared with the adapter is only changed on
				// that thread.
				data.remove(values[0]);

				mAdapterDiaryItem.notifyDataSetChanged();
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Void result) {
                try {
                    // Reloads from the database once all items are gone; failures here are printed
                    // and swallowed.
                    populateData(0);
                    TaskService.deletePendingDiaryItems(context);
                    updateWhenDeleteFinish();
                }
                catch (Throwable e){
                    e.printStackTrace();
                }
				super.onPostExecute(result);
			}

		}.executeParalel(mListCheck);
	}

	protected void updateWhenDeleteFinish() {

	}

	/**
	 * Request 11 is the editor started by createNewDiaryItem and onItemClickAdapter; 100010 is
	 * DiaryManager, started by onClick when no diary is present.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 11) {

			if (resultCode == Activity.RESULT_OK) {
				// refresh data
				populateData(0);
				// Here data is the result Intent, not the item list field; items are posted to the
				// server only if the editor returned at least one id.
				long[] ids = data.getLongArrayExtra("EXTRA_ARRAY_DIARY_ITEM_ID");
				if(ids.length > 0){
					TaskService.postDiaryItems(context);
				}
			}

			addNew = false;
			notifyDataSetChanged();
		} else if (requestCode == 100010) {
			// Creation continues only if a diary became present; resultCode is not checked on this
			// path.
			if (mConf.getDiaryPresent() != -1) {
				if (check_folder_cache) { // folder cache save is good
					createNewDiaryItem();

				} else {
                    Toast.makeText(getActivity(),
                            R.string.folder_cache_no_good,
                            Toast.LENGTH_LONG).show();
                }

				addNew = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Extras for a new item: id -1 with edit on, unlike onItemClickAdapter, which passes a real id
	 * with edit off. Subclasses may add more extras.
	 */
	protected void getNewDiaryItemBundle(Bundle bundle) {
		bundle.putLong("EXTRA_DIARY_ITEM_ID", -1);
		bundle.putBoolean("EXTRA_EDIT", true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnNewDiaryItem:
			// With a bad cache folder the click only shows a toast; clicks less than TIME_DELAY
			// (1000 ms) after the last accepted one are ignored.
			if (check_folder_cache) { // folder cache save is good
				long time = System.currentTimeMillis();
				// Example: accepted clicks at 5000 ms; a click at 5800 ms is dropped (800 is not
				// over 1000) and does not move mLastTimeClick.
				if (time - mLastTimeClick > TIME_DELAY) {
					mLastTimeClick = time;

				} else {
					break;
				}
				// A result of -1 means no diary exists, so one is created through the dialog
				// before the item editor opens.
				if (mDb.checkExitsDiary() == -1) { // has no diary
					new CreateDiaryDialog(getActivity(),
							new CreateDiaryDialog.CallBackCreateOrEdit() {

								@Override
								public void callBackOk(String title) {
									// The new diary is inserted, queued for posting and made
									// present, and the change is broadcast before the editor
									// opens, so listeners see the new present diary.
									Diary diary = new Diary(true);
									diary.setTitle(title);
									long id = mDb.insertDiary(diary);
									diary.setId(id);
									TaskService.postPendingDiarys(context);
									mConf.setDiaryPresent(diary.getId());
									context.sendBroadcast(
											new Intent(
													"listerner_change_diary"));
									
									createNewDiaryItem();
									Log.e("callBackOk", "callBackOk");

								}
							}, "").show();
				} else {
					// A negative local id only shows the select_a_diary toast.
					if (mDiary.getId() >= 0) {
						if (mConf.getDiaryPresent() != -1) {
							// A read-only share may not create items.
							if (mDiary.getPermisson() != Diary.DIARY_PERMISSION_RO) {
								Log.e("get Id > 1",
										"permission  != PER_SHARE_RO");
								createNewDiaryItem();
								addNew = true;
							} else {
								Toast.makeText(context,
										R.string.dont_have_permission,
										Toast.LENGTH_SHORT).show();
								Log.e("get Id > 1", "present != -1");
							}
						} else {
							// No present diary: DiaryManager is opened, and onActivityResult
							// resumes creation when request 100010 returns.
							Intent intent = new Intent(context,
									DiaryManager.class);
							startActivityForResult(intent, 100010);
						}
					} else {
						Toast.makeText(context, R.string.select_a_diary,
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(getActivity(),
						R.string.folder_cache_no_good, Toast.LENGTH_LONG)
						.show();
			}
			break;
		}
	}

	protected int getLayoutMenu() {

		return R.menu.menu_main_action_mode;
	}

	/**
	 * Shared by every action mode this fragment starts; the menu comes from getLayoutMenu, so
	 * subclasses can swap it.
	 */
	ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(getLayoutMenu(), menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_delete:
				if (checkCanDeleteItem(mAdapterDiaryItem.getListCheck())) {
					showDialogConfigDelete(mode);
				} else {
					Toast.makeText(context, R.string.dont_have_permission,
							Toast.LENGTH_SHORT).show();

				}
				return true;
			case R.id.action_assign_tag:
				assignListTag();
				return true;
			default:
				return false;
			}

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
            try {
                // Cleared first so that updateStateRefresh below receives true and shows the
                // toolbar; any failure in this cleanup is swallowed.
                mActionMode = null;
                mAdapterDiaryItem.getListCheck().clear();
                notifyDataSetChanged();
                updateStateRefresh(mActionMode == null);
                actionModedisable();
            }
            catch (Throwable e){

            }
		}
	};

	/**
	 * Outside action mode this opens the item read-only under request 11; inside it, the click
	 * goes to the selection.
	 */
	final void onItemClickAdapter(final View v, DiaryItem item) {

		if (mActionMode == null) {
			if (check_folder_cache) { // folder cache save is good
				Intent intent = new Intent(context, EditorActivity.class);
				intent.putExtra("EXTRA_DIARY_ITEM_ID", item.getId());
				intent.putExtra("EXTRA_EDIT", false);
				IntentUtils.startPreviewActivityFromFragment(this, intent, 11);
				addNew = false;
			} else {
				Toast.makeText(getActivity(), R.string.folder_cache_no_good,
						Toast.LENGTH_LONG).show();
			}
		} else {
			selectedItem(item);
		}
	}

	/**
	 * If hasAssignTag is true, the permission check is skipped. Otherwise a disallowed item leaves
	 * the selection unchanged, refreshes the title count and shows a toast.
	 */
	final void selectedItem(DiaryItem item) {
		if (!hasAssignTag() && !canSelectItem(item)) {
			mActionMode.setTitle(getString(R.string.selected_, mAdapterDiaryItem
					.getListCheck().size()));
			notifyDataSetChanged();
            Toast.makeText(context, R.string.dont_have_permission_select_item, Toast.LENGTH_SHORT)
                    .show();
		} else {
			mAdapterDiaryItem.addListCheck(item);
			mActionMode.setTitle(getString(R.string.selected_, mAdapterDiaryItem
					.getListCheck().size()));
			notifyDataSetChanged();
		}

	}

	protected boolean hasAssignTag() {
		return false;
	}

	/**
	 * True for a local diary (server id below 0), for the owner, for items without a creator, or
	 * for items the current account created. Example: server id 12, not owner, item created by
	 * "u2" while the account is "u1": false. A server id of exactly 0 is not treated as local.
	 */
	protected boolean canSelectItem(DiaryItem item) {
		boolean can_delete = mDiary.getServerId() < 0 || mDiary.isOwner()
				|| TextUtils.isEmpty(item.getCreateBy())
				|| (!TextUtils.isEmpty(item.getCreateBy()) && (item
						.getCreateBy().equals(mConf.getAccountId())));
		return can_delete;
	}

	protected void refreshEmptyView(boolean hasItems) {

	}

	@Override
	public void notifyDataChanged() {
		try {
			mAdapterDiaryItem.notifyDataSetChanged();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike notifyDataChanged, this skips a null adapter and tells refreshEmptyView whether
	 * getCountReal is above zero.
	 */
	protected void notifyDataSetChanged() {
		if (mAdapterDiaryItem != null) {
			mAdapterDiaryItem.notifyDataSetChanged();
			refreshEmptyView(mAdapterDiaryItem.getCountReal() > 0);
		}

	}

	private ProgressDialog mProgress;

	/**
	 * Only dismisses; nothing in this class shows mProgress.
	 */
	final void stoploaddingShare() {
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
	}

	/**
	 * With an empty selection no dialog is shown.
	 */
	protected void showDialogConfigDelete(final ActionMode mode) {
		if (!mAdapterDiaryItem.getListCheck().isEmpty()) {
			// Show confirm delete

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.delete_diary_confirm);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (mAdapterDiaryItem != null
									|| mAdapterDiaryItem.getListCheck()
											.isEmpty()) {
								// Cloned so the background delete works on a snapshot, because
								// mode.finish() below ends the action mode and clears the live
								// selection.
								ArrayList<DiaryItem> mListCheck = (ArrayList<DiaryItem>) mAdapterDiaryItem
										.getListCheck().clone();
								deleteListCheck(mListCheck);

							}
                            // Finishing triggers onDestroyActionMode, which clears the live
                            // selection after the clone above was handed to the delete task.
                            if(mode != null){
                                mode.finish();
                            }
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.create().show();
		}
	}

	protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("load_data_diary_item")) {
				populateData(0);
				if (pedding_sharing) {
					pedding_sharing = false;
					stoploaddingShare();
					// After the reload, a server id of 0 or less means the diary was not synced.
					if (mDiary.getServerId() <= 0) {
						Toast.makeText(context, R.string.fail_to_sync,
								Toast.LENGTH_SHORT).show();

					}
				}
			} else if (action.equals("update_ui_load_from_task_service")) {

				int success_code = intent.getIntExtra(
						"extra_success_code", 0);
				// Every load-more result clears the running flag and hides the spinner, including
				// failures.
				mLoadMore = false;
				mLoadMoreProgress.setVisibility(View.GONE);
				if (success_code == 0) {
					// The -10 values only remain if reading the extras throws; a missing has-data
					// extra reads as 0.
					long serverId = -10;
					int hasData = -10;

					try {
						hasData = intent.getIntExtra(
								"extra_has_data_code", 0);
						serverId = intent.getLongExtra(
								"extra_diary_load_more", -1);
					} catch (Throwable e) {

					}
					// The result is applied only when the extra matches the current diary's id;
					// the default of -1 never matches a non-negative id.
					if (serverId == mDiary.getId()) {
						if (hasData != -10) {
							mDiary.setHasData(hasData);
						}
						downloadDone(success_code);
					}
				}

			} else if (action.equals("update_ui_sync_diary_from_task_service")) {

				int success_code = intent.getIntExtra(
						"extra_success_code", 0);
				syncDiaryDone(success_code);
			}
		}
	};
	/**
	 * Top inset taken from the tint manager, used as the recycler's top padding.
	 */
	protected int abHeight;
	private long mLastTimeClick = 0;
	private long TIME_DELAY = 1000;

	protected void syncDiaryDone(int success_code) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		mDb = DbHelper.getInstance(context);
		mConf = Config.get(context);
		// setupViews must run before populateData, which writes to mTextEmpty and the recycler
		// view.
		View view = inflateRootLayout(inflater, container);
		setupViews(view, container);
		populateData(0);

		IntentFilter filter = new IntentFilter();
		filter.addAction("load_data_diary_item");
		filter.addAction("update_ui_load_from_task_service");
		filter.addAction("update_ui_sync_diary_from_task_service");
		// Registered on the activity; onDestroyView removes it and ignores the error if it was
		// never registered.
		getActivity().registerReceiver(mBroadcastReceiver, filter);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		} catch (Throwable e) {
			// not error
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checked on each resume, because the folder state can change while the fragment is
		// paused.
		checkCacheFolderGood();

	}

	@Override
	public void onPause() {
		if (mAdapterDiaryItem != null) {
			// Pending image loads are cancelled whenever the fragment pauses.
			mAdapterDiaryItem.cancelPicasso();
		}
		super.onPause();

	}

	protected void updateButtonNewItem() {
		if (mBtn_NewDiaryItem != null) {
			// Shown for a writable diary or a local one (negative id); hidden when mDiary is null.
			if (mDiary != null && (mDiary.canWrite() || mDiary.getId() < 0))
				mBtn_NewDiaryItem.setVisibility(View.VISIBLE);
			else {
				mBtn_NewDiaryItem.setVisibility(View.GONE);
			}
		}
	}

	protected void populateData(int success_code) {
		mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), true);
		if (mDiary != null && mDiary.getServerId() > 0) {
			// Example: server id 7, no local items, hasData 1, so the wait text is shown and a
			// download is requested; the later "update_ui_load_from_task_service" broadcast calls
			// downloadDone. Every other case rebuilds right away.
			if (mDiary.getArrayListDiaryItem().size() == 0
					&& mDiary.getHasData() == 1) {
				prepareDonwload();
				TaskService.loadMoreDiaryItem(context, mDiary.getServerId());

			} else {
				downloadDone(success_code);
			}

		} else {
			downloadDone(success_code);
		}
		updateButtonNewItem();
		setEmptyText(0);
	}
	/**
	 * parent is only logged. With 5 rows, countMax - 1 = 4 is passed as the position; an empty
	 * adapter gets no ad.
	 */
	private void addAd(ViewGroup parent)
	  {
		 Logging.e("addAd %s",parent!=null);
	  if(mAdapterDiaryItem!=null && !IapUtil.isPremium(getActivity())) {
	  
	  int countMax = mAdapterDiaryItem.getItemCount();
	  
	  Logging.e("countMax %s",countMax);
	  if (countMax >= 1) {
	   mAdapterDiaryItem.addIemAds(new AdsHolder(getAdView(getLayoutIdAds())), countMax - 1);
	  }
	  }

	 }
	/**
	 * Wraps an inflated ad layout as a RecyclerView row.
	 */
	class AdsHolder extends RecyclerView.ViewHolder{
		  public AdsHolder(View adView) {
			    super(adView);
			   }

	}
	 private View getAdView(int id)
	  {
	    // Inflated without a parent; the AdView with id adView is then prepared before the row is
	    // returned.
	    View view = LayoutInflater.from(context).inflate(id, null, false);
	    AdView mAdView = (AdView) view.findViewById(R.id.adView);
	    c adReques = new c.a().a();
	    mAdView.a(adReques);
	    return view;
	  }
	 /**
	  * Public and overridable, so subclasses can supply another ad row layout.
	  */
	 public int getLayoutIdAds()
	 {
	  return R.layout.item_admob;
	 }
	/**
	 * The wait message depends on connectivity: wait_to_sync when online, no_internet_connection
	 * otherwise.
	 */
	private void prepareDonwload() {
		setEmptyText(0);
		if (AppUtil.checkInternetConnection(context)) {
			mTextEmpty.setText(R.string.wait_to_sync);
		}else{
			mTextEmpty.setText(R.string.no_internet_connection);
		}

	}

	protected boolean hasLoadMore() {
		return false;
	}

	protected void downloadDone(int success_code) {
		// Re-reads the diary so the rebuilt list matches the database at this point rather than
		// the earlier lookup.
		mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), true);
		createAdapterAndNotifi();
		setModePullListView();
		setEmptyText(success_code);

	}

	public void setModePullListView() {

		if (mConf.isLogin()) {
			// Logged in: hasData 1 leaves load-more enabled (false) and hasData 0 blocks it
			// (true). Logged out it is always blocked.
			mLoadMore = (mDiary.getHasData() != 0) ? false : true;
		} else {
			mLoadMore = true;
		}
	}

	protected void loadmoreDiary(boolean hasLoadmore) {
		if (hasLoadmore) {
			// Requires the flag argument, a login, a server id above 0, hasData 1 and no request
			// running; only then are the spinner and request started.
			if (mConf.isLogin() && mDiary.getServerId() > 0) {
				if (mDiary.getHasData() == 1) {
					if (!mLoadMore) {

						mLoadMore = true;
						mLoadMoreProgress.setVisibility(View.VISIBLE);
						mLoadMoreProgress.setIndeterminate(true);

						TaskService.loadMoreDiaryItem(context,
								mDiary.getServerId());
					}
				}
			}
		}

	}

	protected void setEmptyText(int success_code) {
		// 1001 shows no_internet_connection; every other code, including 0, shows
		// empty_diary_item.
		switch (success_code) {
		case 1001:
			mTextEmpty.setText(R.string.no_internet_connection);
			break;
		default:
			mTextEmpty.setText(R.string.empty_diary_item);
			break;
		}

	}

	public void showDiaryByMonth(Calendar calendar) {
		com.mivavan.diary.util.Logging.e("showDiaryByMonth");
		mTextEmpty.setText(R.string.empty_diary_item);
		// Replaces mDiary with the result of getDiaryByDay for the given calendar; the next
		// populateData or downloadDone reloads the full diary.
		mDiary = mDb.getDiaryByDay(mConf.getDiaryPresent(), calendar);
		createAdapterAndNotifi();
		setModePullListView();

	}
	final void createNewDiaryItem() {
        Intent intent = new Intent(context, EditorActivity.class);
		Bundle bundle = new Bundle();
		getNewDiaryItemBundle(bundle);
		intent.putExtras(bundle);
		// Same request code 11 as opening an existing item, so both return through the same
		// onActivityResult branch.
		IntentUtils.startPreviewActivityFromFragment(this, intent, 11);
	}

    protected void setupViews(View view, ViewGroup container) {
		mLoadMoreProgress = (CircularProgressView) view
				.findViewById(R.id.progress_loadmore);
		mRecycleView = (ObservableRecyclerView) view
				.findViewById(R.id.grid_view);
		mRecycleView.setHasFixedSize(true);
		int mSpaceSize = getResources().getDimensionPixelSize(
				R.dimen.timeline_space);
		DiaryItemDecoration itemDecoration = new DiaryItemDecoration(
				mSpaceSize, hasHeaderView());
		mRecycleView.addItemDecoration(itemDecoration);
		final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
				getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
		// GAP_HANDLING_NONE stops the staggered layout from moving items to fill gaps.
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE) ;
		mRecycleView.setLayoutManager(layoutManager);
		mRecycleView.setItemAnimator(new DefaultItemAnimator());
		mTextEmpty = (TextView) view.findViewById(R.id.emptyTextView);
		abHeight = ((BaseActivity) getActivity()).getTintManager()
				.getConfig().getPixelInsetTop(false, true);
		mRecycleView.setPadding(0, abHeight, 0, 0);
		mBtn_NewDiaryItem = (FloatingActionButton) view
				.findViewById(R.id.btnNewDiaryItem);
		mBtn_NewDiaryItem.setOnClickListener(this);
        // Ties the floating button to this recycler's scrolling.
        mBtn_NewDiaryItem.attachToRecyclerView(mRecycleView);
        mRecycleView.setScrollViewCallbacks(this);
        mRecycleView.setEmptyView(mTextEmpty);
        setRetainInstance(false);
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		updateScrollY(scrollY);

	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * An upward scroll hides the toolbar except during action mode; a downward scroll shows it
	 * again.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (getMainActivity().toolbarIsShown() && mActionMode == null) {
				getMainActivity().hideToolbar(mRecycleView);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (getMainActivity().toolbarIsHidden()) {
				getMainActivity().showToolbar(mRecycleView);
			}
		}

	}

	protected void updateScrollY(int scrollY) {

	}

	MainActivity getMainActivity() {
		return ((MainActivity) getActivity());
	}

	/**
	 * Only ever shows the toolbar, never hides it; errors such as a detached activity are printed.
	 */
	protected void updateStateRefresh(boolean login) {
		try {
			if (login && getMainActivity().toolbarIsHidden())
				getMainActivity().showToolbar(mRecycleView);

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Default single column; subclasses can return more, e.g. based on isLandscape.
	 */
	protected int getSpanCount() {
		return 1;
	}

	protected boolean hasHeaderView() {

		return false;
	}

	protected boolean isLandscape() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else {
			return false;
		}
	}

}
