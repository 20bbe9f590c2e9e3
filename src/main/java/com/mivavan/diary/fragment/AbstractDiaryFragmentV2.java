/*
 * Shows the items of the currently selected diary in a scrolling list and lets the user open, add,
 * multi-select, delete and page in more items. onCreateView wires the views, builds a cursor
 * adapter for the present diary, loads data and registers a receiver for three broadcasts. Loading
 * more from the server is asynchronous: doloadmore sets mLoadding and asks TaskService to fetch,
 * and the "update_ui_load_from_task_service" broadcast clears the flag and refreshes the cursor.
 * Long-pressing an item starts a contextual action mode whose selection lives in the adapter's
 * check list until the mode is destroyed. Subclasses supply the root layout and may override the
 * hook methods.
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
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import com.squareup.picasso.Picasso;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.mivavan.diary.dialog.CreateDiaryDialog;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.editor.IntentUtils;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.theme.ApkThemeActivity;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.view.CircularProgressView;
import com.mivavan.diary.view.Recycler.ObservableRecyclerViewV2;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mivavan.util.AsyncTaskCompat;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Random;

public abstract class AbstractDiaryFragmentV2 extends BaseFragment implements View.OnClickListener, ObservableScrollViewCallbacks {
    /**
     * Set when the editor is opened to create a new item, and cleared when the editor returns with
     * request code 11.
     */
    protected boolean addNew = false;
    protected DbHelper mDb;
    protected Diary mDiary;
    public ObservableRecyclerViewV2 mRecycleView;
    public DiaryCursorAdapter mAdapterDiaryItem;
    protected TextView mTextEmpty;
    /**
     * Top inset of the toolbar area in pixels. It is applied as top padding on the list so the
     * first item starts below the toolbar.
     */
    protected int abHeight;
    protected boolean mHidden = false;
    /**
     * True while a load-more request to TaskService is running. It keeps a second request from
     * starting and stops populateData from overwriting the waiting text.
     */
    protected boolean mLoadding = false;
    protected Config mConf;
    private ProgressDialog mProgress;
    /**
     * Set by waitPostToShare. The next "load_data_diary_item" broadcast clears it and closes the
     * stored progress dialog.
     */
    protected boolean pedding_sharing = false;
    protected CircularProgressView mLoadMoreProgress;
    /**
     * Search filter passed with the present diary id whenever the item cursor is queried.
     */
    protected String textQuery;
    FloatingActionButton mBtn_NewDiaryItem;

    protected ActionMode mActionMode;
    /**
     * Refreshed in onResume from DiaryApplication.checkFolderCacheSave. While false, opening or
     * creating items only shows the folder_cache_no_good toast.
     */
    private boolean check_folder_cache = true;
    /**
     * Handles the broadcasts registered in onCreateView and unregistered in onDestroyView. A plain
     * reload, the end of a load-more and the end of a sync each take their own branch.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();

            if (action.equals("load_data_diary_item")) {
                // Reloads the list, then finishes any pending share. If the diary still has no
                // server id after the reload, the post before sharing did not reach the server and
                // a sync failure toast is shown.
                populateData(0);
                if (pedding_sharing) {
                    pedding_sharing = false;
                    stoploaddingShare();
                    if (mDiary.getServerId() <= 0) {
                        Toast.makeText(arg0, R.string.fail_to_sync, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (action.equals("update_ui_load_from_task_service")) {
                int code_success = arg1.getIntExtra("extra_success_code", 0);
                // -10 is a sentinel meaning "not supplied". The has-data flag on the diary is only
                // overwritten when the extra actually changed it.
                int code_has_data = -10;
                long idDiarry = -10;
                // The flag and the spinner are reset for every result, success or not, so a failed
                // load lets loadmoreDiary run again later.
                mLoadding = false;
                mLoadMoreProgress.setVisibility(View.GONE);

                // Only a success code of 0 applies the result, and only when the loaded diary id
                // matches the shown diary. A result for a diary the user has already left is
                // ignored. A missing id extra reads as -1 and never matches a real id.
                if (code_success == 0) {
                    try {
                        code_has_data = arg1.getIntExtra("extra_has_data_code", 0);
                        idDiarry = arg1.getLongExtra("extra_diary_load_more", -1);

                    } catch (Throwable e) {

                    }
                    if (idDiarry == mDiary.getId()) {
                        if (code_has_data != -10) {
                            mDiary.setHasData(code_has_data);
                        }
                        downloadDone(code_success);
                    }
                }
                Logging.e("loadmore done code_success %s, code_load_more %s,idDiarry %s", code_success, code_has_data, idDiarry);
            } else if (action.equals("update_ui_sync_diary_from_task_service")) {
                int code_success = arg1.getIntExtra("extra_success_code", 0);
                syncDiaryDone(code_success);
            }
        }
    };
    protected Context context;
    /**
     * Time of the last accepted click on the new-item button, used with TIME_DELAY to drop
     * repeated taps.
     */
    private long mLastTimeClick = 0;
    private long TIME_DELAY = 1000;



    /**
     * Contextual selection mode. It is started from a long press, its menu comes from
     * getLayoutMenu, and ending it clears the adapter's selection.
     */
    ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getLayoutMenu(), menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.action_assign_tag:
                    assignListTag();
                    break;
                case R.id.action_delete:
                    // Deletion goes through checkCanDeleteItem, which subclasses may override to
                    // refuse the whole selection. The confirmation dialog does the actual delete.
                    if (checkCanDeleteItem(mAdapterDiaryItem.getListCheck())) {
                        showDialogConfigDelete(mode);
                    } else {
                        Toast.makeText(context, R.string.dont_have_permission, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the check list here also empties the list the delete dialog would read. For
            // that reason showDialogConfigDelete hands a clone to the background delete before it
            // finishes the mode.
            try {
                mActionMode = null;
                mAdapterDiaryItem.getListCheck().clear();
                notifyDataSetChanged();
                updateStateRefresh(mActionMode == null);
                actionModedisable();
            } catch (Throwable e) {
            }
        }
    };

    /**
     * Order matters: setupViews must create mRecycleView before createAdapter attaches the adapter
     * to it, and the adapter must exist before populateData and the ad code use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        mDb = DbHelper.getInstance(context);

        mConf = Config.get(context);
        View root = inflateRootLayout(inflater, container);
        setupViews(root, container);
        createAdapter();
        populateData(0);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("load_data_diary_item");
        localIntentFilter.addAction("update_ui_load_from_task_service");
        localIntentFilter.addAction("update_ui_sync_diary_from_task_service");
        getActivity().registerReceiver(mBroadcastReceiver, localIntentFilter);

        // The theme banner replaces the ad slot. createAdsTheme turns the config flag off when it
        // inserts the banner, so it is shown once and ordinary ads follow on later views.
        if (mConf.isShowAdscustomTheme()) {
            createAdsTheme(container);
        } else {
            addAd();
        }
        return root;

    }

    public int getLayoutIdAds() {
        return R.layout.item_admob;
    }

    /**
     * Inserts one ad row for non-premium users, and only when the list holds at least four real
     * items. The position is random in the range from 3 up to min(count, 6) - 1. With 5 items, id
     * is 5 and nextInt(2) gives 3 or 4. With 10 items, id is capped at 6 and the position is 3, 4
     * or 5.
     */
    private void addAd() {
        if (mAdapterDiaryItem != null && !IapUtil.isPremium(getActivity())) {
            int count = mAdapterDiaryItem.getCountReal();
            if (count < 4) {
                // too few items to show an ad
                return;
            }
            Random r = new Random();
            int id = count < 6 ? count : 6;
            int rand = 3 + r.nextInt(id - 3);
            mAdapterDiaryItem.addIemAds(new AdsHolder(getAdView(getLayoutIdAds())), rand);
        }
    }


    private void createAdsTheme(ViewGroup parent) {
        // The banner layout depends on the current theme style: style 1 uses item_ads_style_1, any
        // other style uses item_ads. Both buttons remove the banner from the adapter and turn off
        // the config flag that requests it.
        final ThemeHolder holder = new ThemeHolder(LayoutInflater.from(context).inflate(ThemeManager.get().getStyle() == 1 ? R.layout.item_ads_style_1 : R.layout.item_ads, parent, false));
        holder.mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAdapterDiaryItem != null) {
                    mAdapterDiaryItem.removeAds();
                    mConf.setShowAdscustomTheme(false);
                }
            }
        });

        holder.mButton_Custom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ApkThemeActivity.class));
                if (mAdapterDiaryItem != null) {
                    mAdapterDiaryItem.removeAds();
                    mConf.setShowAdscustomTheme(false);
                }
            }
        });


        if (mAdapterDiaryItem != null) {
            // The banner image is fetched with Picasso, resized and center-cropped to the
            // adapter's photo size. The bundled themes_banner drawable is both the placeholder and
            // the error image. The request is tagged with this fragment.
            Drawable placeHolder = getResources().getDrawable(R.drawable.themes_banner);
           Picasso.with(context)
                    .load("https://cdn.example/public/themes_banner_full.png")
                    .resize(mAdapterDiaryItem.mPhotoWidth, mAdapterDiaryItem.mPhotoHeight)
                    .placeholder(placeHolder)
                    .centerCrop()
                    .error(placeHolder)
                    .tag(this)
                    .onlyScaleDown()
                    .into(holder.mImageView);

            // The banner goes at position 0, above every item. The flag is cleared at once, so
            // re-creating the view does not add the banner again.
            mAdapterDiaryItem.addIemAds(holder, 0);
            mConf.setShowAdscustomTheme(false);
        }
    }

    /**
     * Inflates the given layout without a parent, finds the adView in it, and passes it a value
     * built through the c builder before returning the row.
     */
    private View getAdView(int layout_id) {
        View view = LayoutInflater.from(context).inflate(layout_id, null, false);
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        c adRequest = new c.a().a();
        mAdView.a(adRequest);
        return view;
    }

    protected int getLayoutMenu() {
        return R.menu.menu_main_action_mode;
    }

    /**
     * Uses the diary selected in MainActivity and a cursor of the present diary's items filtered
     * by textQuery. Any failure is only printed, which leaves mAdapterDiaryItem null.
     * notifyAdapter retries creation in that case.
     */
    private void createAdapter() {
        try {
            this.mDiary = getDiary();
            mAdapterDiaryItem = new DiaryCursorAdapter(context, mDiary, mDb.getDiaryItemsCursor(mConf.getDiaryPresent(), textQuery));
            mAdapterDiaryItem.setCallback(new DiaryAdapterBase.Callback() {
                @Override
                public void onItemClick(View view, DiaryItem diaryItem) {
                    onItemClickAdapter(view, diaryItem);
                }

                @Override
                public void onItemLongClick(DiaryItem diaryItem) {
                    try {
                        // A long press starts the action mode only once. Later long presses just
                        // add to the selection. If anything throws, the mode is finished so no
                        // half-built selection stays open.
                        if (mActionMode == null) {
                            mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                            actionModeEnable();
                            updateStateRefresh(mActionMode == null);
                        }
                        selectedItem(diaryItem);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                    }
                }

                @Override
                public void onloadMore() {
                    loadmoreDiary();
                }
            });

            mRecycleView.setAdapter(mAdapterDiaryItem);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Outside action mode a tap opens the item read-only in the editor with request code 11.
     * Inside action mode the same tap toggles it into the selection instead.
     */
    final void onItemClickAdapter(View view, DiaryItem diaryItem) {
        if (mActionMode == null) {

            if (check_folder_cache) {
                Intent intent = new Intent(context, EditorActivity.class);
                intent.putExtra("EXTRA_DIARY_ITEM_ID", diaryItem.getId());
                intent.putExtra("EXTRA_EDIT", false);
                IntentUtils.startPreviewActivityFromFragment(this, intent, 11);
                addNew = false;
            } else {
                Toast.makeText(getActivity(), R.string.folder_cache_no_good, Toast.LENGTH_LONG).show();
            }
        } else {
            selectedItem(diaryItem);
        }
    }

    /**
     * Whether the item is added or refused, the title is refreshed with the current selection
     * count and the list is redrawn. A refused item also gets a permission toast.
     */
    final void selectedItem(DiaryItem diaryItem) {

        if (hasAssignTag() || canSelectItem(diaryItem)) {
            mAdapterDiaryItem.addListCheck(diaryItem);
            mActionMode.setTitle(getString(R.string.selected_, mAdapterDiaryItem.getListCheck().size()));
            notifyDataSetChanged();
        } else {
            mActionMode.setTitle(getString(R.string.selected_, mAdapterDiaryItem.getListCheck().size()));
            notifyDataSetChanged();
            Toast.makeText(context, R.string.dont_have_permission_select_item, Toast.LENGTH_SHORT).show();

        }
    }


    protected boolean hasAssignTag() {
        return false;
    }

    /**
     * An item is selectable when the diary is local (server id below 0), the user owns the diary,
     * the item has no creator, or the user's account created it. A server id of exactly 0 passes
     * only through the other three checks.
     */
    protected boolean canSelectItem(DiaryItem diaryItem) {
        return mDiary.getServerId() < 0 ||
                mDiary.isOwner() ||
                TextUtils.isEmpty(diaryItem.getCreateBy()) ||
                (!TextUtils.isEmpty(diaryItem.getCreateBy()) && diaryItem.getCreateBy().equals(mConf.getAccountId()));
    }

    protected boolean checkCanDeleteItem(ArrayList<DiaryItem> listDelete) {
        return true;
    }

    protected void assignListTag() {
    }

    protected void refreshEmptyView(boolean hasItems) {

    }

    @Override
    public void notifyDataChanged() {
        try {
            mAdapterDiaryItem.notifyDataSetChanged();
        } catch (Throwable throwableinto) {
            throwableinto.printStackTrace();
        }
    }

    /**
     * Rebinds the adapter to a fresh cursor, then sets the empty-view text for the given result
     * code. Code 1001 gives the no-internet text.
     */
    final void downloadDone(int code) {
        notifyAdapter();
        setEmptyText(code);
    }

    /**
     * With an adapter, the cursor and diary are refreshed, the toolbar is shown if signed in, and
     * the ad row is updated. Without one, the adapter is built from scratch.
     */
    private void notifyAdapter() {
        if (mAdapterDiaryItem != null) {
            updateCursorDiary();
            mAdapterDiaryItem.reloadDiary(mDiary);
            updateStateRefresh(mConf.isLogin());
            mAdapterDiaryItem.updateAds();
        } else {
            createAdapter();
        }
    }

    /**
     * Returns null when the fragment is not attached to a MainActivity or no diary is selected
     * there.
     */
    private Diary getDiary() {
        Diary selectDiary = null;
        MainActivity activity = getMainActivity();
        if (activity != null) {
            selectDiary = activity.getSelectedDiary();
        }
        return selectDiary;
    }


    class AdsHolder extends RecyclerView.ViewHolder {

        public AdsHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onClick(View view) {

        // The button is debounced: a click counts only if more than TIME_DELAY (1000 ms) has
        // passed since the last accepted one. For example, clicks at 5000 and 5800 ms count once,
        // and the next click counts from 6001 ms.
        switch (view.getId()) {
            case R.id.btnNewDiaryItem:

                if (check_folder_cache) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mLastTimeClick > TIME_DELAY) {
                        mLastTimeClick = currentTime;
                        // When checkExitsDiary returns -1, a diary is created first through the
                        // dialog. The new diary is inserted locally, queued for posting, made
                        // present, announced by broadcast, and the editor is then opened for its
                        // first item.
                        if (mDb.checkExitsDiary() == -1) {
                            new CreateDiaryDialog(getActivity(), new CreateDiaryDialog.CallBackCreateOrEdit() {
                                @Override
                                public void callBackOk(String s) {
                                    Diary new_diary = new Diary(true);
                                    new_diary.setTitle(s);
                                    new_diary.setId(mDb.insertDiary(new_diary));
                                    TaskService.postPendingDiarys(context);
                                    mConf.setDiaryPresent(new_diary.getId());
                                    context.sendBroadcast(new Intent("listerner_change_diary"));
                                    createNewDiaryItem();
                                    Log.e("callBackOk", "callBackOk");
                                }
                            }, "").show();
                        } else {

                            // A negative diary id means nothing usable is selected. With no
                            // present diary, DiaryManager is opened with request code 100010, and
                            // onActivityResult continues into the editor once one has been chosen.
                            if (mDiary.getId() >= 0) {
                                if (mConf.getDiaryPresent() != -1) {
                                    // Read-only sharing users may not add items.
                                    if (mDiary.getPermisson() != Diary.DIARY_PERMISSION_RO) {
                                        Log.e("get Id > 1", "permission  != PER_SHARE_RO");
                                        createNewDiaryItem();
                                        addNew = true;
                                    } else {
                                        Toast.makeText(context, R.string.dont_have_permission, Toast.LENGTH_SHORT).show();
                                        Log.e("get Id > 1", "present != -1");
                                    }
                                } else {
                                    startActivityForResult(new Intent(context, DiaryManager.class), 100010);
                                }
                            } else {
                                Toast.makeText(context, R.string.select_a_diary, Toast.LENGTH_SHORT).show();
                            }


                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.folder_cache_no_good, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Opens the editor with request code 11. The extras come from getNewDiaryItemBundle, which
     * subclasses may extend.
     */
    final void createNewDiaryItem() {

        Intent intent = new Intent(context, EditorActivity.class);
        Bundle fragmentArguments = new Bundle();
        getNewDiaryItemBundle(fragmentArguments);
        intent.putExtras(fragmentArguments);
        IntentUtils.startPreviewActivityFromFragment(this, intent, 11);

    }

    MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected void getNewDiaryItemBundle(Bundle fragmentArguments) {
        // Item id -1 with edit mode on asks the editor for a new item rather than an existing one.
        fragmentArguments.putLong("EXTRA_DIARY_ITEM_ID", -1);
        fragmentArguments.putBoolean("EXTRA_EDIT", true);
    }

    protected abstract View inflateRootLayout(LayoutInflater inflater, ViewGroup container);

    /**
     * Finds the load-more spinner, list and empty text, and gives the list a vertical linear
     * layout, spacing decoration and top padding of the toolbar inset. The floating button is
     * attached to the list, and this fragment receives the list's scroll callbacks.
     */
    protected void setupViews(View root, ViewGroup container) {
        mLoadMoreProgress = (CircularProgressView) root.findViewById(R.id.progress_loadmore);
        mLoadMoreProgress.setIndeterminate(true);

        mRecycleView = (ObservableRecyclerViewV2) root
                .findViewById(R.id.grid_view);

        mRecycleView.setHasFixedSize(true);


        mRecycleView.addItemDecoration(new DiaryItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.timeline_space), hasHeaderView()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);


        mRecycleView.setLayoutManager(linearLayoutManager);

        mRecycleView.setItemAnimator(new DefaultItemAnimator());

        mTextEmpty = (TextView) root.findViewById(R.id.emptyTextView);
        abHeight = ((BaseActivity) getActivity()).getTintManager().getConfig().getPixelInsetTop(false, true);
        mRecycleView.setPadding(0, abHeight, 0, 0);
        mBtn_NewDiaryItem = (FloatingActionButton) root.findViewById(R.id.btnNewDiaryItem);
        mBtn_NewDiaryItem.setOnClickListener(this);
        mBtn_NewDiaryItem.attachToRecyclerView(mRecycleView);
        mRecycleView.setScrollViewCallbacks(this);
        mRecycleView.setEmptyView(mTextEmpty);
        setRetainInstance(false);
    }


    protected boolean hasHeaderView() {
        return false;
    }

    /**
     * Request code 11 is the editor. On success the list reloads, and a non-empty array of item
     * ids in the result triggers a post of diary items. Request code 100010 is the diary picker.
     * If a diary is now present, the new-item editor opens and addNew is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                populateData(0);
                long[] listShared = data.getLongArrayExtra("EXTRA_ARRAY_DIARY_ITEM_ID");
                if (listShared.length > 0) {
                    TaskService.postDiaryItems(context);
                }
            }
            addNew = false;
            notifyDataSetChanged();
        } else if (requestCode == 100010) {
            if (mConf.getDiaryPresent() != -1) {
                if (check_folder_cache) {
                    createNewDiaryItem();
                } else {
                    Toast.makeText(getActivity(), R.string.folder_cache_no_good, Toast.LENGTH_LONG).show();
                }
                addNew = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The diary is posted before it can be shared; the reload that follows closes this dialog. */
    public final void waitPostToShare(ProgressDialog progress) {
        mProgress = progress;
        pedding_sharing = true;
    }

    final void stoploaddingShare() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * A server page is fetched only when signed in, the diary exists on the server, its has-data
     * flag is 1 and no load is running. Otherwise the call does nothing.
     */
    protected void loadmoreDiary() {

        if (mConf.isLogin() && (mDiary.getServerId() > 0) && mDiary.getHasData() == 1 && !mLoadding) {
            Logging.e("loadmoreDiary startUp %s", mLoadding);
            doloadmore();
        } else if (mLoadding) {

        }
    }

    private void checkCacheFolderGood() {
        check_folder_cache = DiaryApplication.checkFolderCacheSave(getActivity());
    }

    /**
     * Hides the add button during selection and brings the toolbar back, so the action mode bar is
     * never hidden over a collapsed toolbar.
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

    /**
     * Marks loading before the request so scroll-triggered calls do not repeat it. The receiver's
     * load result clears the flag and hides the spinner again.
     */
    private void doloadmore() {
        mLoadding = true;
        Logging.e("doloadmore %s", mLoadding);
        if (mLoadMoreProgress.getVisibility() != View.VISIBLE) {
            mLoadMoreProgress.setVisibility(View.VISIBLE);
        }
        if (!mLoadMoreProgress.isIndeterminate()) {
            mLoadMoreProgress.setIndeterminate(true);
        }
        TaskService.loadMoreDiaryItem(context, mDiary.getServerId());

    }

    /*populate data*/
    protected void populateData(int code) {
        // Re-reads the selected diary each time. A server diary with no local items and more data
        // on the server shows the waiting text and starts a load. Every other case just refreshes
        // the cursor.
        mDiary = getDiary();
        if (mDiary != null) {
            if (mDiary.getServerId() > 0) {
                Logging.e("loadData %s", mDiary.getHasData());
                if (mAdapterDiaryItem != null &&
                        mDb.getDiaryItemsByDiaryId(mDiary.getId()).isEmpty() &&
                        mDiary.getHasData() == 1 &&
                        !mLoadding
                        ) {
                    prepareDonwload();
                    loadmoreDiary();
                } else {
                    downloadDone(code);
                }
            } else {
                downloadDone(code);
            }
        } else {
            downloadDone(code);
        }
        if (mBtn_NewDiaryItem != null) {
            // The add button is hidden only for an existing diary (id 0 or more) that canWrite
            // rejects.
            if (!mDiary.canWrite() && (mDiary.getId() >= 0)) {
                mBtn_NewDiaryItem.setVisibility(View.GONE);
            } else {
                mBtn_NewDiaryItem.setVisibility(View.VISIBLE);
            }
        }
        // Resets the empty text to the default unless a download is running, so the waiting or
        // no-network message set by prepareDonwload stays.
        if (!mLoadding) {
            setEmptyText(0);
        }
    }

    /**
     * Sets the default text first, then replaces it with the waiting or no-internet message
     * depending on connectivity. populateData skips its reset while mLoadding is true, so this
     * message stays.
     */
    private void prepareDonwload() {
        setEmptyText(0);
        if (AppUtil.checkInternetConnection(context))
            mTextEmpty.setText(R.string.wait_to_sync);
        else
            mTextEmpty.setText(R.string.no_internet_connection);
    }

    protected void setEmptyText(int code) {
        try {
            if (mTextEmpty != null) {
                switch (code) {
                    case 1001:
                        mTextEmpty.setText(R.string.no_internet_connection);
                        break;
                    default:
                        mTextEmpty.setText(R.string.empty_diary_item);
                        break;
                }
            }
        } catch (Throwable throwable) {

        }
    }

    /**
     * Redraws the list, then tells subclasses through refreshEmptyView whether any real items
     * remain. The real count excludes ad rows.
     */
    protected void notifyDataSetChanged() {
        if (mAdapterDiaryItem != null) {
            mAdapterDiaryItem.notifyDataSetChanged();
            refreshEmptyView(mAdapterDiaryItem.getCountReal() > 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapterDiaryItem != null) {
            mAdapterDiaryItem = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // The receiver was registered in onCreateView. Errors such as it not being registered
            // are ignored, so a repeated teardown does not crash.
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Throwable e) {

        }
        if (mAdapterDiaryItem != null) {
            mAdapterDiaryItem = null;
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the cache folder every time the fragment resumes, because the click and result
        // handlers read check_folder_cache.
        checkCacheFolderGood();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        updateScrollY(scrollY);
    }

    protected void updateScrollY(int scrollY) {

    }

    /**
     * Scrolling up hides the toolbar unless selection mode is active. Scrolling down shows it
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


    /**
     * Deletes each item on a background task. Signed-in users go through maskdeleteDiaryItem,
     * everyone else through deleteOneDiaryItem. After all items, the list reloads and pending item
     * deletions are sent through TaskService on the main thread.
     */
    public void deleteListCheck(final ArrayList<DiaryItem> listCheck) {
        new AsyncTaskCompat<ArrayList<DiaryItem>, DiaryItem, Void>() {
            protected Void doInBackground(ArrayList<DiaryItem>... objects) {
                for (DiaryItem diaryItem : objects[0]) {
                    if (mConf.isLogin()) {
                        mDb.maskdeleteDiaryItem(diaryItem);
                    } else {
                        mDb.deleteOneDiaryItem(diaryItem);
                    }
                    publishProgress(diaryItem);
                }

                return null;
            }

            protected void onPostExecute(Void aVoid) {
                try {
                    populateData(0);
                    TaskService.deletePendingDiaryItems(context);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                super.onPostExecute(aVoid);

            }

            protected void onProgressUpdate(DiaryItem... values) {
                super.onProgressUpdate(values);
            }
        }.executeParalel(listCheck);
    }

    /**
     * Does nothing when the selection is empty. On confirm, the selection is cloned before the
     * delete starts, because finishing the mode right after clears the adapter's list.
     */
    protected void showDialogConfigDelete(final ActionMode mMode) {
        if (!mAdapterDiaryItem.getListCheck().isEmpty()) {
            AlertDialog.Builder d = new AlertDialog.Builder(context);
            d.setTitle(R.string.delete);
            d.setMessage(R.string.delete_diary_confirm);
            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    if (mAdapterDiaryItem != null && !mAdapterDiaryItem.getListCheck().isEmpty()) {
                        ArrayList<DiaryItem> listCheck = (ArrayList<DiaryItem>) mAdapterDiaryItem.getListCheck().clone();
                        deleteListCheck(listCheck);
                    }

                    if (mMode != null) {
                        mMode.finish();
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            d.create().show();
        }
    }

    /**
     * Shows the toolbar when enable is true and it is hidden. Errors, such as the activity being
     * gone, are swallowed.
     */
    protected void updateStateRefresh(boolean enable) {
        try {
            if (enable && getMainActivity().toolbarIsHidden()) {
                getMainActivity().showToolbar(mRecycleView);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A diary with a server id is synced by TaskService, and its result arrives later through the
     * sync broadcast. A local-only diary is queued for posting instead, and syncDiaryDone(-1) is
     * reported at once. A missing sign-in or connection also reports -1, with a toast naming the
     * cause.
     */
    protected void syncDiary() {

        if (mConf.isLogin() && AppUtil.checkInternetConnection(context)) {
            if (mDiary.getServerId() > 0) {
                TaskService.syncDiary(context, mDiary.getServerId());
            } else {
                TaskService.postPendingDiarys(context);
                syncDiaryDone(-1);
            }
        } else {
            syncDiaryDone(-1);
            if (!mConf.isLogin()) {
                Toast.makeText(context, R.string.sign_in_required, Toast.LENGTH_SHORT).show();
            } else if (!AppUtil.checkInternetConnection(context)) {
                Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void syncDiaryDone(int code) {

    }

    /**
     * Queries the present diary's items with the current filter and swaps the new cursor into the
     * adapter after reloading the diary.
     */
    protected void updateCursorDiary() {
        Cursor c = mDb.getDiaryItemsCursor(mConf.getDiaryPresent(), textQuery);

        mAdapterDiaryItem.reloadDiary(mDiary);
        mAdapterDiaryItem.changeCursor(c);
    }


}
