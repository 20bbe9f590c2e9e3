/*
 * Hosts the diary-entry editor: a swipeable pager of editor fragments, one page per diary item id,
 * plus custom keyboards (photo, camera, mood, weather, tags) run through a KeyboardHandler.
 * onCreate reads the launch extras to choose the item ids and the starting page, builds the pager,
 * registers the keyboards and then gives them the diary id. A task posted to the pager passes the
 * current fragment's DiaryItem to the keyboards. Keyboard callbacks and toolbar actions go to
 * whichever fragment sits at the pager's current position, found through the adapter's position
 * map. Ids reported through setEdited are collected and returned as a long array in the result
 * when the activity finishes.
 */
package com.mivavan.diary.editor;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.s;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivavan.analytics.Analytics;
import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.HintSwipeActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.model.Weather;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.dialog.CreateTagDialog;
import com.mivavan.diary.editor.v14.EditorFragmentV14;
import com.mivavan.diary.editor.v19.EditorFragmentV19;
import com.mivavan.diary.keyboard.CameraKeyboard;
import com.mivavan.diary.keyboard.MoodKeyboard;
import com.mivavan.diary.keyboard.PhotoKeyboard;
import com.mivavan.diary.keyboard.TagKeyboard;
import com.mivavan.diary.keyboard.WeatherKeyboard;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.PermissionUtil;
import com.mivavan.diary.util.transformer.TransformerUtil;
import com.mivavan.keyboard.KeyboardHandler;
import com.mivavan.keyboard.KeyboardWrapper;
import com.mivavan.keyboard.keyboards.BaseKeyboard;
import com.mivavan.keyboard.keyboards.ToolbarButton;

import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends SlidingActivity implements View.OnFocusChangeListener, KeyboardLayout.Callback, KeyboardWrapper.KeyboardStateListener {
    /**
     * Loaded in onCreate; its present-diary id is the default when the intent carries no
     * EXTRA_DIARY_ID.
     */
    public Config mConf;
    /**
     * Read from the "_key_action" extra (default 98) and copied into every page fragment's
     * arguments.
     */
    int mKeyAction;
    final String ACTIVE_KEYBOARD = "ACTIVE_KEYBOARD";
    final String TOOLBAR_MODE = "TOOLBAR_MODE";

    /**
     * Item ids shown by the pager, one per page; the single entry -1 marks a new, not yet stored
     * entry.
     */
    private ArrayList<Long> mIds;
    private Diary mDiary;
    /**
     * Copy of the EXTRA_EDIT extra, passed to each page fragment as its own EXTRA_EDIT argument.
     */
    private boolean launchMode;
    long diaryId;
    /**
     * Timestamp given only to pages whose item id is negative, i.e. the new-entry page.
     */
    private long mCreated;
    /**
     * Unique ids collected by setEdited and returned as the activity result in finish.
     */
    private ArrayList<Long> mEditedItems;
    private boolean mStartOnNotification;
    /**
     * Last mode set through updateKeyboardMode; the toolbar is put back to it when a keyboard is
     * closed by back or by the keyboard action.
     */
    private MODE mMode = MODE.OFF;
    SwipeableViewPager mPager;
    private ImageView photoToolBar;
    /**
     * Tags from the EXTRA_TAG extra on a new entry, applied to the first shown fragment by the
     * task posted in onCreate.
     */
    ArrayList<Tags> mListTag;
    EditorToolBar toolbar;
    private KeyboardHandler mKeyboardHandler;
    ScreenSlidePagerAdapter mPagerAdapter;
    TagKeyboard tagKeyboard;
    KeyboardLayout keyboard;

    /**
     * Creates an editor fragment for each position and keeps a position-to-fragment map so the
     * activity can reach the visible page. Entries are removed in destroyItem, so getFragment
     * returns null for any position not currently held, which is why every caller checks for null.
     */
    class ScreenSlidePagerAdapter extends s {
        private final SparseArray<BaseEditorFragment> mPageReferences = new SparseArray<BaseEditorFragment>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final BaseEditorFragment frag;
            // The API19 flag selects which editor fragment version backs each page.
            if (DiaryApplication.API19) {
                frag = new EditorFragmentV19();
            } else {
                frag = new EditorFragmentV14();
            }
            Bundle bundle = new Bundle();
            final long diaryItemId = mIds.get(position);
            bundle.putLong("EXTRA_DIARY_ID", diaryId);
            bundle.putLong("EXTRA_DIARY_ITEM_ID", diaryItemId);
            bundle.putBoolean("EXTRA_EDIT", launchMode);
            bundle.putInt("_key_action", mKeyAction);
            // Only a negative id, the new-entry page, gets the creation timestamp; existing items
            // need none.
            if (diaryItemId < 0)
                bundle.putLong("EXTRA_TS", mCreated);

            frag.setArguments(bundle);
            // Recorded here as well as in instantiateItem, so a freshly built fragment is
            // reachable at once.
            mPageReferences.put(position, frag);
            return frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The map is also filled from whatever object the superclass returns, so a fragment
            // that getItem did not build in this instance still becomes reachable through
            // getFragment.
            Object item = super.instantiateItem(container, position);
            if (item instanceof BaseEditorFragment)
                mPageReferences.put(position, (BaseEditorFragment) item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry keeps the map from pointing at a destroyed fragment; getFragment
            // then yields null for that position.
            mPageReferences.remove(position);
        }

        @Override
        public int getCount() {
            return mIds.size();
        }

        public BaseEditorFragment getFragment(int position) {
            return mPageReferences.get(position);
        }
    }

    /**
     * Either location permission is enough. When neither is granted, both are requested with code
     * 18 only if withRequest is true; the result handler calls back with false, so a refusal does
     * not lead to another request.
     */
    private void checkAndToggleLocation(boolean withRequest) {
        if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtil.isPermissionGrant(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (withRequest)
                PermissionUtil.requestGrantPermission(this,
                        18,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            toggleLocation();
        }
    }

    /**
     * Returns true only when the camera permission is already granted; otherwise it starts a
     * request under the given code and returns false, and the flow resumes in
     * onRequestPermissionsResult.
     */
    private boolean checkPermission(int requestCode) {
        boolean result;
        if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.CAMERA)) {
            PermissionUtil.requestGrantPermission(this, requestCode, Manifest.permission.CAMERA);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Builds the five custom keyboards in the order photo, camera, mood, weather, tag; this is the
     * list handed to setKeybooardList in onCreate.
     */
    private List<BaseKeyboard> createKeyboards() {
        List<BaseKeyboard> list = new ArrayList<>();
        // Shared by the photo and camera keyboards: each chosen Uri goes to the fragment on the
        // current page, and is dropped if that page has no fragment.
        BaseKeyboard.KeyboardCallback<Uri> callback = new BaseKeyboard.KeyboardCallback<Uri>() {

            @Override
            public void onSendValue(Uri uri) {
                BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if (fragment != null)
                    fragment.onPhotoKeyboardSendUri(uri);
            }
        };
        PhotoKeyboard keyboard = new PhotoKeyboard(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onRequestPermissionsResult clicks it again once the storage
        // permission requested under code 19 is granted.
        photoToolBar = (ImageView) inflater.inflate(R.layout.keyboard_toolbar_button, null);
        photoToolBar.setImageResource(R.drawable.ic_attachphoto);
        keyboard.setToolBarButton(photoToolBar);
        keyboard.setKeyboardCallback(callback);

        CameraKeyboard cameraKeyboard = new CameraKeyboard(this);
        ImageView cameraButton = (ImageView) inflater.inflate(R.layout.keyboard_toolbar_button, null);
        cameraButton.setImageResource(R.drawable.ic_takephoto);
        cameraKeyboard.setToolBarButton(cameraButton);
        cameraKeyboard.setKeyboardCallback(callback);

        MoodKeyboard mood = new MoodKeyboard(this);
        mood.setKeyboardCallback(new BaseKeyboard.KeyboardCallback<Mood>() {

            @Override
            public void onSendValue(Mood mood) {
                BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if (fragment != null)
                    fragment.onMoodPicked(mood == null ? -1 : mood.mId);
                toolbar.setMoodIcon(mood == null ? R.drawable.ic_feelings : mood.mIconResId);
            }
        });

        WeatherKeyboard weather = new WeatherKeyboard(this);
        weather.setKeyboardCallback(new BaseKeyboard.KeyboardCallback<Weather>() {

            @Override
            public void onSendValue(Weather weather) {
                // Returns early until the pager, adapter and toolbar all exist.
                if (mPagerAdapter == null || mPager == null || toolbar == null) return;

                BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if (fragment != null)
                    fragment.onWeatherPicked(weather == null ? -1 : weather.mId);
                toolbar.setWeatherIcon(weather == null ? R.drawable.ic_weather : weather.mIconResId);
            }
        });

        tagKeyboard = new TagKeyboard(this);
        tagKeyboard.setKeyboardCallback(new BaseKeyboard.KeyboardCallback<Object>() {

            @Override
            public void onSendValue(Object value) {
                if (value instanceof Tags)
                    onConfigTag((Tags) value, tagKeyboard.getListTagInDiary());
                else if (value instanceof ArrayList) {
                    onTagsPick((ArrayList<Tags>) value);
                }
            }
        });

        list.add(keyboard);
        list.add(cameraKeyboard);
        list.add(mood);
        list.add(weather);
        list.add(tagKeyboard);
        return list;
    }

    /**
     * Sets the adapter, keeps keyboards in step with the shown page, and jumps to the starting
     * page without animation; the page transformer is skipped on CyanogenMod.
     */
    private void initPager(int currentPageIndex) {
        mPager = (SwipeableViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if (fragment != null) {
                    if(keyboard != null){
                        keyboard.setDiaryItem(fragment.getDiaryItem());
                    }
                    setDiaryItemForKeyboard(fragment.getDiaryItem());
                    fragment.setShareActionIntent();
                }
            }
        });
        mPager.setCurrentItem(currentPageIndex, false);
        if (!AppUtil.isCyanogenMod())
            TransformerUtil.setTransformerStyle(this, mPager);
    }

    /**
     * Looks the keyboards up by simple class name, so it does nothing for any keyboard not yet
     * registered; onCreate calls it only after setKeybooardList.
     */
    private void setDiaryIDForKeyboard(long diaryId) {
        if (mKeyboardHandler != null) {
            BaseKeyboard moodChooser = mKeyboardHandler.findKeyboard(MoodKeyboard.class.getSimpleName());
            BaseKeyboard weatherChooser = mKeyboardHandler.findKeyboard(WeatherKeyboard.class.getSimpleName());
            BaseKeyboard tagChooser = mKeyboardHandler.findKeyboard(TagKeyboard.class.getSimpleName());
            if (moodChooser != null && moodChooser instanceof MoodKeyboard) {
                MoodKeyboard moodKeyboard = (MoodKeyboard) moodChooser;
                moodKeyboard.setDiaryId(diaryId);
            }
            if (weatherChooser != null && weatherChooser instanceof WeatherKeyboard) {
                WeatherKeyboard weatherKeyboard = (WeatherKeyboard) weatherChooser;
                weatherKeyboard.setDiaryId(diaryId);
            }
            if (tagChooser != null && tagChooser instanceof TagKeyboard) {
                TagKeyboard tagKeyboard = (TagKeyboard) tagChooser;
                tagKeyboard.setDiaryId(diaryId);
            }
        }
    }

    /**
     * Hands the item to the mood, weather and tag keyboards and sets the toolbar icons. An id of
     * -1 keeps the default icon; any other id, say mood 3, takes its icon from
     * EditorHelper.getMood. The item must be non-null once the mood or weather keyboard is
     * registered.
     */
    final void setDiaryItemForKeyboard(DiaryItem diaryItem) {
        if (mKeyboardHandler != null) {
            BaseKeyboard moodChooser = mKeyboardHandler.findKeyboard(MoodKeyboard.class.getSimpleName());
            BaseKeyboard weatherChooser = mKeyboardHandler.findKeyboard(WeatherKeyboard.class.getSimpleName());
            BaseKeyboard tagChooser = mKeyboardHandler.findKeyboard(TagKeyboard.class.getSimpleName());
            if (moodChooser != null) {
                MoodKeyboard moodKeyboard = (MoodKeyboard) moodChooser;
                moodKeyboard.setDiaryItem(diaryItem);
                int moodIconId = R.drawable.ic_feelings;
                if (diaryItem.getMoodId() != -1) {
                    moodIconId = EditorHelper.getMood(getApplicationContext(), diaryItem.getMoodId()).mIconResId;
                }
                toolbar.setMoodIcon(moodIconId);
            }
            if (weatherChooser != null) {
                WeatherKeyboard weatherKeyboard = (WeatherKeyboard) weatherChooser;
                weatherKeyboard.setDiaryItem(diaryItem);
                int weatherIconId = R.drawable.ic_weather;
                if (diaryItem.getWeather() != -1) {
                    weatherIconId = EditorHelper.getWeather(getApplicationContext(), diaryItem.getWeather()).mIconResId;
                }
                toolbar.setWeatherIcon(weatherIconId);
            }
            if (tagChooser != null) {
                TagKeyboard tagKeyboard = (TagKeyboard) tagChooser;
                tagKeyboard.setDiaryItem(diaryItem);
            }
        }
    }

    /**
     * Lets the current fragment switch location on or off using the toolbar's location button.
     */
    private void toggleLocation() {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.toggleLocation(toolbar.getLocationBtn());
    }

    @Override
    protected boolean actionModeOverLay() {
        return false;
    }

    /**
     * Copies the edited ids into a primitive array, e.g. [12, 15] becomes long[]{12, 15}; with no
     * edits the array is empty, and the result is RESULT_OK either way.
     */
    @Override
    public void finish() {
        final Intent intent = new Intent();
        long[] ids = new long[mEditedItems.size()];
        int size = mEditedItems.size();
        for (int i = 0; i < size; i++) {
            ids[i] = mEditedItems.get(i);
        }
        intent.putExtra("EXTRA_ARRAY_DIARY_ITEM_ID", ids);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Loads the diary on first use and caches it; a null result is not cached, so the next call
     * queries the database again.
     */
    public Diary getDiary() {
        if (mDiary == null) {
            mDiary = DbHelper.getInstance(this).getDiaryById(diaryId, false);
        }

        return mDiary;
    }

    public EditorToolBar getEditorToolbar() {
        return toolbar;
    }

    public KeyboardHandler getKeyboardHandler() {
        return mKeyboardHandler;
    }

    /**
     * Delegates to the current fragment; when no fragment is held for the page, only a log entry
     * is written.
     */
    public void hideSoftKeyboard() {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.hideSoftKeyboard();
        else Logging.e("can not locate current fragment: page=, %s", mPager.getCurrentItem());
    }

    public void onAction(View view) {
        // The keyboard action shows the system keyboard, deactivates the custom ones and reports
        // the name "FakeKeyboard", which onOpenKeyboard maps to ATTACHMENT; the toolbar is then
        // set back to mMode, overriding that.
        switch (view.getId()) {
            case R.id.action_keyboard:
                mKeyboardHandler.showSoftKeyboard();
                mKeyboardHandler.inactiveAllCustomKeyboard();
                onOpenKeyboard("FakeKeyboard"); //show keyboard with special name ;)
                toolbar.setMode(mMode);
                break;
            // The other keyboard actions set the toolbar mode first, hide the system keyboard,
            // then activate the matching custom keyboard by name.
            case R.id.action_attach:
                toolbar.setMode(MODE.ATTACHMENT);
                mKeyboardHandler.hideSoftKeyboard();
                mKeyboardHandler.activeFirstCustomKeyboard();
                break;
            case R.id.action_tag:
                toolbar.setMode(MODE.TAGS);
                mKeyboardHandler.hideSoftKeyboard();
                mKeyboardHandler.activeKeyboard("TagKeyboard");
                break;
            case R.id.action_mood:
                toolbar.setMode(MODE.MOOD);
                mKeyboardHandler.hideSoftKeyboard();
                mKeyboardHandler.activeKeyboard("MoodKeyboard");
                break;
            case R.id.action_weather:
                toolbar.setMode(MODE.WEATHER);
                mKeyboardHandler.hideSoftKeyboard();
                mKeyboardHandler.activeKeyboard("WeatherKeyboard");
                break;
            case R.id.action_location:
                checkAndToggleLocation(true);
                break;
            // Clears only the chooser that is currently active by sending it null, which its
            // callback treats as no mood or no weather.
            case R.id.action_delete:
                BaseKeyboard moodChooser = mKeyboardHandler.findKeyboard(MoodKeyboard.class.getSimpleName());
                if (moodChooser != null && moodChooser.isActivated()) {
                    moodChooser.sendData(null);
                }
                BaseKeyboard weatherChooser = mKeyboardHandler.findKeyboard(WeatherKeyboard.class.getSimpleName());
                if (weatherChooser != null && weatherChooser.isActivated()) {
                    weatherChooser.sendData(null);
                }
                break;
            case R.id.action_add:
                // Opens the tag dialog for a fresh Tags object; onConfigTag decides between insert
                // and update by its id.
                if (tagKeyboard != null)
                    onConfigTag(new Tags(), tagKeyboard.getListTagInDiary());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the custom keyboards receive results of activities they started.
        mKeyboardHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            mKeyboardHandler.installSoftKeyboardAwareness();
        } catch (Throwable e) {
            // ignore failures to install the soft keyboard listener
        }
    }

    @Override
    public void onBackPressed() {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (mKeyboardHandler != null && mKeyboardHandler.isOpened()) {
            mKeyboardHandler.closeKeyboard(true);
            toolbar.setMode(mMode);
        } else if (fragment != null)
            fragment.onBackPressed();
        else
            super.onBackPressed();
    }

    public void onClick(View view) {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.onClick(view);
    }

    /**
     * An active tag keyboard commits its selection before the current fragment finishes editing,
     * so the picked tags are not lost.
     */
    public void onClickDone() {
        BaseKeyboard tagKeyboard = mKeyboardHandler.findKeyboard(TagKeyboard.class.getSimpleName());
        if (tagKeyboard != null && tagKeyboard.isActivated()) {
            ((TagKeyboard) tagKeyboard).done();
        }
        onFinishEditing();
    }

    @Override
    public void onConfigTag(final Tags item, ArrayList<Tags> list) {
        final TagKeyboard keyboard = (TagKeyboard) mKeyboardHandler.findKeyboard(TagKeyboard.class.getSimpleName());
        if (keyboard != null) {
            new CreateTagDialog(this, new CreateTagDialog.CallBackCreateOrEdit() {
                @Override
                public void callBackOk(Tags value) {
                    item.setKey(value.getKey());
                    if (item.getId() < 0) { // insert
                        item.put(EditorActivity.this, diaryId);
                        keyboard.onTagChanged(item);
                    } else {
                        // update
                        item.setNeedSync(1);
                        item.put(EditorActivity.this, diaryId);
                        keyboard.onTagChanged(null);

                        // refresh current editor
                        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                        if (fragment != null)
                            fragment.onTagsChange(item);
                    }

                }
            }, item, keyboard.getListTagInDiary()).show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built first because its root view becomes the content view, and every
        // findViewById below depends on that.
        mKeyboardHandler = KeyboardHandler.build(this, R.layout.activity_editor_klib, R.id.keyboard_toolbar);

        View root = mKeyboardHandler.getRootView();
        setContentView(root);
        ThemeManager.get().applyEditorBackground(root);
        makeTintSystemBar(this);

        setCustomHomeAsUp();

        toolbar = (EditorToolBar) findViewById(R.id.tool_bar);

        mEditedItems = new ArrayList<>();

        int currentPageIndex = 0;
        mConf = Config.get(this);
        Bundle arg = getIntent().getExtras();
        // A launch without extras is treated as an empty bundle so every default below applies.
        if (arg == null) arg = new Bundle();

        // The default -1 means a new entry rather than an existing item.
        final long diaryItemId = arg.getLong("EXTRA_DIARY_ITEM_ID", -1);
        final boolean isEdit = arg.getBoolean("EXTRA_EDIT", false);

        MODE mode;
        if (isEdit) {
            mode = MODE.TITLE;
        } else {
            mode = MODE.OFF;
        }
        launchMode = isEdit;
        mStartOnNotification = arg.getBoolean("EXTRA_START_ON_NOTIFICATION", false);

        diaryId = arg.getLong("EXTRA_DIARY_ID", mConf.getDiaryPresent());

        // New entry: a single page with id -1, stamped with EXTRA_TS or the current time.
        if (diaryItemId == -1) {
            mIds = new ArrayList<>();
            mIds.add(diaryItemId);
            mCreated = arg.getLong("EXTRA_TS", System.currentTimeMillis());
            mListTag = arg.getParcelableArrayList("EXTRA_TAG");
            Analytics.sendEvent(getApplication(), "editor", "new", "new");
        } else {

            // Existing item: pages over all ids of the diary unless launched from a notification
            // or the API14 flag is false. The scan picks the matching index, e.g. ids [5, 9, 12]
            // with item 9 gives page 1; an id not found leaves page 0, and a repeated id takes its
            // last position.
            if (DiaryApplication.API14 && !mStartOnNotification) {
                mIds = DbHelper.getInstance(getApplicationContext()).getDiaryIds(diaryId);

                int i = 0;
                int N = mIds.size();
                while (i < N) {
                    if (mIds.get(i) == diaryItemId) {
                        currentPageIndex = i;
                    }
                    i++;
                }
            } else {
                mIds = new ArrayList<>();
                mIds.add(diaryItemId);
            }
            // Set to now on the edit path too; it is read only for pages whose id is negative.
            mCreated = System.currentTimeMillis();

            Analytics.sendEvent(getApplication(), "editor", "edit", "edit");
        }

        // The swipe hint appears only when there are at least two pages and the config flag is
        // set; a failure to start it is reported, not thrown.
        if (mIds.size() >= 2 && Config.get(this).hasShowHind()) {
            try {
                startActivity(new Intent(this, HintSwipeActivity.class));
            } catch (Throwable t) {
                FabricHelper.report(this, "Bug on TECNO 6 android 4.4.2", t);
            }
        }

        initPager(currentPageIndex);
        setEditorTitle();

        mKeyAction = arg.getInt("_key_action", 98);

        // init keyboard
        mPager.post(new Runnable() {
            @Override
            public void run() {
                BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                Logging.e("setDiaryItem %s", fragment == null);
                if (fragment != null) {
                    if(keyboard != null){
                        keyboard.setDiaryItem(fragment.getDiaryItem());
                    }
                    // Tags from the launch extra are applied to the initial fragment only.
                    if (mListTag != null && !mListTag.isEmpty())
                        fragment.onTagsPicked(mListTag);
                    setDiaryItemForKeyboard(fragment.getDiaryItem());
                }
            }
        });

        // The keyboards must be registered before setDiaryIDForKeyboard below, which finds them by
        // name.
        mKeyboardHandler.setKeybooardList(createKeyboards());
        mKeyboardHandler.setKeyboardStateListener(this);
        mKeyboardHandler.setManualControlToolbar(true);
        mKeyboardHandler.setKeyboardBackground(new ColorDrawable(getResources().getColor(R.color.bg_toolbar_action_selected)));
        setDiaryIDForKeyboard(diaryId);

        int tintColor = getResources().getColor(R.color.status_bar_color);
        mTintManager.setStatusBarTintColor(tintColor);

        // On API 21 and above the status bar colour is also set directly on the window.
        if (DiaryApplication.API21) {
            getWindow().setStatusBarColor(tintColor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped during configuration changes such as rotation, so the reset happens only when
        // the editor really ends.
        if (!isChangingConfigurations())
            resetLastVisible();
    }

    @Override
    public void onDetachedFromWindow() {
        // The soft-keyboard listener installed in onAttachedToWindow is removed before the window
        // detaches.
        mKeyboardHandler.uninstalllSoftkeyboardListener();
        super.onDetachedFromWindow();
    }

    public void onFinishEditing() {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null) {
            fragment.onFinishEditing();
        }
    }

    /**
     * Only gaining focus is reported, under the "FakeKeyboard" name, so losing focus changes
     * nothing.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (mKeyboardHandler != null && hasFocus)
            mKeyboardHandler.onFocusChange(v, "FakeKeyboard");
    }

    @Override
    protected boolean onHome() {
        return false;
    }


    @Override
    public void onMoodPicked(int moodId) {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.onMoodPicked(moodId);
    }

    @Override
    public void onOpenKeyboard(String keyboardName) {
        Logging.e("Keyboard open: %s", keyboardName);
        if (keyboardName.equalsIgnoreCase("TagKeyboard")) {
            toolbar.setMode(MODE.TAGS);
        } else if (keyboardName.equalsIgnoreCase("MoodKeyboard")) {
            toolbar.setMode(MODE.MOOD);
        } else if (keyboardName.equalsIgnoreCase("WeatherKeyboard")) {
            toolbar.setMode(MODE.WEATHER);
        } else {
            toolbar.setMode(MODE.ATTACHMENT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKeyboardHandler != null)
            mKeyboardHandler.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 16 is the one the camera button uses: once granted, the config chooses between
        // taking a photo in the fragment and activating the camera keyboard; a refusal shows a
        // toast.
        if (requestCode == 16) {
            if (PermissionUtil.isPermissionGrant(this, Manifest.permission.CAMERA)) {
                if (Config.get(getApplicationContext()).getUseCameraDefault()) {
                    BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                    if(fragment != null){
                        fragment.takePhoto();
                    }
                } else {
                    CameraKeyboard keyboard = (CameraKeyboard) mKeyboardHandler.findKeyboard("CameraKeyboard");
                    keyboard.active();
                }
            } else {
                Toast.makeText(this, R.string.dont_have_permission_use_app, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 19) {
            if (PermissionUtil.isPermissionGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                photoToolBar.performClick();
            }
        } else if (requestCode == 18) {
            checkAndToggleLocation(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKeyboardHandler != null)
            mKeyboardHandler.onResume();
    }

    @Override
    public void onTagsPick(ArrayList<Tags> listTag) {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.onTagsPicked(listTag);
    }

    @Override
    public boolean onToolBarButtonClicked(ToolbarButton toolbarButton) {
        boolean show = true;
        toolbarButton.show();
        if (toolbarButton.getKeyboardName().equalsIgnoreCase("CameraKeyboard")) {
            final boolean useCamera = Config.get(getApplicationContext()).getUseCameraDefault();
            if (checkPermission(16)) {
                if (useCamera) {
                    BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                    if (fragment != null)
                        fragment.takePhoto();
                } else {
                    show = false;
                }
            } else {
                show = useCamera;
            }
        } else if (toolbarButton.getKeyboardName().equalsIgnoreCase("PhotoKeyboard")) {
            if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtil.requestGrantPermission(this, 19, Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                show = false;
            }
        } else {
            show = false;
        }


        return show;
    }

    public void onToolbarClick(View view) {
        BaseEditorFragment f = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (f != null) {
            f.onToolbarClick(view);
        }
    }

    /**
     * Passes the fragment's tracked formatting states straight to the toolbar.
     */
    public void onUpdateToolbar(boolean[] trackedStatus) {
        toolbar.onStateChanged(trackedStatus);
    }

    @Override
    public void onWeatherPicked(int weatherId) {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.onWeatherPicked(weatherId);
    }

    @Override
    protected void prepareTheme() {
        ThemeManager.init(this);
        setTheme(ThemeManager.get().getEditorThemeStyle());
    }

    @Override
    public void setCustomHomeAsUp() {
        Toolbar bar = getToolbar();
        if (bar != null)
            bar.setNavigationIcon(R.drawable.icon_check);
    }

    public void setEdited(long id) {
        // Ids are kept unique, so the result array never repeats an item edited several times; an
        // entry that was never stored (id -1) is not reported.
        if (id >= 0 && !mEditedItems.contains(id)) {
            mEditedItems.add(id);
        }
    }

    /**
     * Falls back to the my_diary string when the diary is missing or its title is empty.
     */
    void setEditorTitle() {
        Diary diary = getDiary();
        String title = null;
        if (diary != null)
            title = diary.getTitle();
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.my_diary) : title);
    }

    /**
     * Applies the same flag both to page swiping and to the sliding activity's own slide gesture.
     */
    public void setSlidable(boolean slidable) {
        if (mPager != null)
            mPager.setSlidable(slidable);
        super.setSlideable(slidable);
    }

    public void showSoftKeyboard(MODE mode) {
        BaseEditorFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        if (fragment != null)
            fragment.showSoftKeyboard(mode);
        else Logging.e("can not locate current fragment: page=, %s", mPager.getCurrentItem());
    }


    /**
     * Stores the mode and updates the toolbar. OFF closes any keyboard; CONTENT or TITLE opens the
     * system keyboard only when none is open; every other mode changes only the toolbar.
     */
    public void updateKeyboardMode(MODE mode) {
        Logging.e("Update keyboard mode: %s", mode);
        toolbar.setMode(mode);
        mMode = mode;
        if(mMode == MODE.OFF){
            mKeyboardHandler.closeKeyboard(true);
        } else if((mode == MODE.CONTENT || mode == MODE.TITLE) && !mKeyboardHandler.isOpened()){
            mKeyboardHandler.showSoftKeyboard();
        }
    }
}
