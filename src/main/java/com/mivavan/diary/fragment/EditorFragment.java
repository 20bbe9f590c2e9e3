package com.mivavan.diary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mivavan.analytics.Analytics;
import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.activity.EditorActivity;
import com.mivavan.diary.activity.LocationPicker;
import com.mivavan.diary.activity.MediaViewerActivity;
import com.mivavan.diary.activity.MoodPicker;
import com.mivavan.diary.activity.WeatherPicker;
import com.mivavan.diary.cache.CacheManager;
import com.mivavan.diary.database.DbHelper;
import com.mivavan.diary.model.DiaryItem;
import com.mivavan.diary.model.DiaryMedia;
import com.mivavan.diary.model.MediaData;
import com.mivavan.diary.model.Weather;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.DeviceUtil;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.StorageUtil;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.view.DiaryEditor;
import com.mivavan.diary.view.EditorToolBar;
import com.mivavan.diary.view.JsObject;
import com.mivavan.diary.weather.WeatherInfo;
import com.mivavan.diary.weather.YahooWeather;
import com.mivavan.diary.weather.YahooWeatherExceptionListener;
import com.mivavan.diary.weather.YahooWeatherInfoListener;
import com.mivavan.util.AsyncTaskCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Fragment holding all editor state for one DiaryItem; it is also the click listener that initBars
 * attaches to the weather and location icons.
 */
@SuppressWarnings("ResourceType")
public class EditorFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled from Config.getDiaryPresent() in onCreateView, not from the entry; onFinishEditing
     * treats -1 as "add every media asset even if already listed", and setDiary uses it to look up
     * the author's diary.
     */
    public long mDiaryId = -1;
    /**
     * Set by the picker results and OR-ed with the page's own dirty flag in finishEditing, then
     * passed as the dirty argument of onFinishEditing, where it decides whether an existing entry
     * is updated.
     */
    public boolean mDirty;
    /**
     * Static, so it is shared by every instance; the share listener sets it, onFinishEditing reads
     * it to count down doneSignal instead of finishing, and resets it to false at the end of every
     * save.
     */
    protected static boolean shareAction = false;
    /**
     * Image the user last tapped in the page; onMediaClick sets it and onGetMedia uses it to
     * choose the viewer's starting index.
     */
    MediaData mCurrentData;
    DiaryItem mDiaryItem;
    protected DiaryEditor mEditor;
    /**
     * Posted to the UI thread by the focusin bridge call, because view visibility may only be
     * changed there.
     */
    Runnable mFocusInRunnable = new Runnable() {

        @Override
        public void run() {
            updateBars();
        }
    };
    /**
     * Shared cache; in this file the two-argument putInputStream returns the new hash it wrote
     * under, and the three-argument form overwrites the file of a hash that already exists.
     */
    private CacheManager cacheManager = CacheManager.getInstance();
    private Config mConf;
    private BroadcastReceiver mBroadCastReceiver;
    private DbHelper mDbHelper;
    /**
     * Starts from the EXTRA_EDIT argument and is flipped by action_edit; it drives page
     * editability, keyboard, toolbar visibility, activity slidability and the edit icon.
     */
    private boolean mEditMode;
    /**
     * Index into the media list handed to the viewer; set only in onGetMedia.
     */
    private int mCurrentPhoto;
    private DiaryConnectionCallbacks mDiaryConnectionCallbacks;
    private LocationClient mLocationClient;
    private DiaryYahooWeatherListener mYahooWeatherListener;
    private View mEditorBar;
    private EditorToolBar mToolbar;
    private ImageView btnweather;
    private ImageView mLocation;
    private ImageView mMood_Image;
    private QuickReturnHelper mQRHelper;
    private ShareActionProvider mShareActionProvider;
    private YahooWeather mYahooWeather;
    private Uri outputFileUri;// file photo from camera
    private Uri outputVideoUri;// file video from camera
    /**
     * True only while the last focusin event from the page was "editor"; updateBars shows the
     * formatting bar only in that state.
     */
    boolean mEditorFocus = false;
    /**
     * Guards initContextIfNeed so location and weather clients start once; onCreateView sets it up
     * front for existing entries so their stored location and weather are not replaced.
     */
    private boolean mInitContext = false;
    /**
     * Set when action_edit leaves edit mode so the save that follows stores the entry but keeps
     * the activity open; cleared by the share listener and after it is consumed.
     */
    private boolean autoSave = false;
    /**
     * One-shot latch with a count of 1, counted down when the page finishes loading and when a
     * share-triggered save completes; extra countDown calls after it reaches zero have no effect.
     */
    CountDownLatch doneSignal = new CountDownLatch(1);
    /**
     * Hash of the cache file a pending camera capture writes into; onActivityResult 101 and 102
     * read it, and the video branch resets it to "" afterwards.
     */
    private String mCurUID;
    private Context mAppContext;
    /**
     * Location text offered to the weather picker when the entry has no location of its own;
     * filled by gotWeatherInfo.
     */
    public String mTextWeatherLocation;

    /**
     * Runs in this order: the constructor caches a loading image as the poster, onPreExecute
     * inserts a loading placeholder and records its hash, doInBackground overwrites the poster
     * with the first frame, publishes it and copies the video, and onProgressUpdate hands the
     * poster to the page; mUidVideo is read in doInBackground only because onPreExecute has
     * already set it.
     */
    private class MyAddVideoAsynTask extends AsyncTaskCompat<Void, String, Void> {
        private String mMime;
        private Context mContext;
        private Uri mUri;
        private String mUidVideo;
        private String mUidPoster;

        public MyAddVideoAsynTask(Context context, Uri uri, String mime) {
            mContext = context;
            mUri = uri;
            mMime = mime;
            // set preload poster
            String posterHash = cacheManager.putInputStream(mContext.getResources().openRawResource(R.drawable.image_loading), MediaData.getCacheExt("image/*"));
            mUidPoster = posterHash;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // get bitmap
            Bitmap bitmap = BitmapUtil.getFirstFrameVideo(getAppContext(), mUri);
            // set poster

            if (bitmap != null)
                try {
                    cacheManager.putInputStream(mUidPoster, BitmapUtil.bitmapToInputStream(bitmap), MediaData.getCacheExt("image/*"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // update poster
            publishProgress(String.format("%s//%s?m=%s", "dimg:", mUidPoster, "image/png"));
            // get video data
            getVideoMedia(mUri, mUidVideo, mMime);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // set up video loading
            DiaryMedia diaryVideo = getDiaryMediaLoading(mMime);
            mUidVideo = diaryVideo.mHash;
            mEditor.insert(diaryVideo);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String hash = values[0];
            updatePoster(mUidVideo, hash);

        }
    }

    /**
     * Inserts a placeholder under a new hash, copies the picked file over that hash in the
     * background, then either reloads the image or removes the placeholder and shows the size
     * message.
     */
    private class MyAddPhotoAsynTask extends AsyncTaskCompat<Void, Void, Boolean> {
        private String mMime;
        private Uri mUri;
        private String mUid;
        private Context mContext;

        public MyAddPhotoAsynTask(Context context, String mime, Uri uri) {
            mMime = mime;
            mUri = uri;
            mContext = context;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean breturn = false;
            try {
                // Throwable is caught so errors such as running out of memory during the copy also
                // end as a failed add instead of crashing the task thread.
                breturn = getDiaryMedia(mUri, mUid, mMime);
            } catch (Throwable e) {
                e.printStackTrace();
                breturn = false;
            }
            return breturn;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean bachset = result;

            if (bachset) {
                // The cache file under mUid now holds the picked image, so asking the page to
                // reload that hash replaces the loading picture.
                reloadImg(mUid);
            } else {
                // Failure covers both a missing source and an oversized file, yet the toast always
                // shows the size message; the cache file and page element are both removed so no
                // placeholder is left behind.
                StorageUtil.deleteFile(new DiaryMedia(mMime, mUid).getCacheFile(mContext));
                mEditor.remove(mUid);
                Toast.makeText(mContext, mContext.getString(R.string.meida_size_max), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // set up photo loading
            DiaryMedia diaryPhoto = getDiaryMediaLoading(mMime);
            mUid = diaryPhoto.mHash;
            mEditor.insert(diaryPhoto);
            super.onPreExecute();
        }

    }

    /**
     * Copies the content URI over the placeholder file for mUid and then checks the size on disk;
     * returns false when the URI cannot be opened or the copy reaches the limit, and the caller
     * then cleans up.
     */
    private boolean getDiaryMedia(Uri uri, String mUid, String mime) {
        boolean isRequest = true;

        try {
            InputStream inputStream = getAppContext().getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                cacheManager.putInputStream(mUid, inputStream, MediaData.getCacheExt(mime));
            }

            // files of 15 MB or more are rejected
            File file = cacheManager.getFile(getAppContext(), mUid, MediaData.getCacheExt(mime));
            // 15728640 is 15 × 1024 × 1024, and the test is >=, so a file of exactly that size is
            // rejected, while the video path in onActivityResult uses > and lets that size
            // through.
            if (file.exists() && file.length() >= 15728640L) {
                file.delete();
                isRequest =false;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isRequest =false;
        }

        return isRequest;
    }

    /**
     * Reads the SIZE column of the first row; a null cursor, an empty result or a read error all
     * leave 0, which passes the size check in the caller.
     */
    private long getSizeVideoContentProvider(Context context, Uri uri) {
        long size = 0;
        String[] projection = {MediaStore.Video.VideoColumns.SIZE};
        Cursor cursor = MediaStore.Video.query(context.getContentResolver(), uri, projection);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    size = cursor.getLong(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();
        return size;

    }

    /**
     * Same copy as getDiaryMedia but without a size check or result; a missing source is only
     * logged.
     */
    private void getVideoMedia(Uri uri, String mUidVideo, String mime) {

        try {
            InputStream inputStream = getAppContext().getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                cacheManager.putInputStream(mUidVideo, inputStream, MediaData.getCacheExt(mime));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the loading image into the cache with the extension for mime, so the page gets a
     * placeholder of the right media type under a fresh hash; returns null when the resource
     * cannot be read or closed.
     */
    private DiaryMedia getDiaryMediaLoading(String mime) {
        DiaryMedia diaryMedia = null;
        try {
            InputStream inputStream = getResources().openRawResource(R.drawable.image_loading);
            if (inputStream != null) {
                String hash = cacheManager.putInputStream(inputStream, MediaData.getCacheExt(mime));
                diaryMedia = new DiaryMedia(mime, hash);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return diaryMedia;
    }

    /**
     * Entries edited within the last 7 days get a relative span such as "2 days ago"; older ones
     * get a date and time string whose day part is relative, with abbreviated units.
     */
    private CharSequence formatDateTime(long timeMillis) {
        if (System.currentTimeMillis() - timeMillis < 7 * DateUtils.DAY_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(timeMillis);
        }
        return DateUtils.getRelativeDateTimeString(getAppContext(), timeMillis, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both flags ask the system to hide only a keyboard that was not forced open explicitly.
        imm.hideSoftInputFromWindow(mEditor.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Flattens the action bar, routes the toolbar's media button to the same popup as btn_media,
     * and wires only the weather and location icons to onClick.
     */
    private void initBars(View view) {
        onLoading();
        getBaseActivity().getSupportActionBar().setElevation(0.0f);
        mToolbar = (EditorToolBar) view.findViewById(R.id.tool_bar);
        mEditorBar = mToolbar.findViewById(R.id.editor_bar);
        mToolbar.setPickPhotoClick(new EditorToolBar.PickPhotoClick() {
            @Override
            public void onClick(View v) {
                onAddMedia(v);
            }
        });

        btnweather = (ImageView) view.findViewById(R.id.weather);
        mLocation = (ImageView) view.findViewById(R.id.location);

        mMood_Image = (ImageView) view.findViewById(R.id.action_mood);

        btnweather.setOnClickListener(this);
        mLocation.setOnClickListener(this);

    }

    /**
     * Runs once per fragment; the location client connects unless it is already connecting or
     * connected, and its onConnected callback fills location and weather for the entry.
     */
    private void initContextIfNeed() {
        if (!mInitContext) {
            mInitContext = true;
            mYahooWeather = YahooWeather.getInstance(5000, 5000, false);
            mYahooWeather.setExceptionListener(mYahooWeatherListener);
            mYahooWeather.setNeedDownloadIcons(false);

            mDiaryConnectionCallbacks = new DiaryConnectionCallbacks();
            mLocationClient = new LocationClient(this.getAppContext(), mDiaryConnectionCallbacks, mDiaryConnectionCallbacks);

            if ((!mLocationClient.isConnecting()) && (!mLocationClient.isConnected())) {
                mLocationClient.connect();
            }
        }
    }

    private void initEditor(View view) {
        mEditor = (DiaryEditor) view.findViewById(R.id.DwEdit);
        mEditor.setJsCallback(new DiaryJsCallback());
        mEditor.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Progress can report 100 more than once; repeated countDown calls on the spent
                // latch are harmless.
                if (progress >= 100) {
                    doneSignal.countDown();
                    onLoaded();
                }
            }
        });
        mEditor.setWebViewClient(new WebViewClient() {
        });

        // The page reaches JsDiaryEditor as the global "App", and its calls arrive on a WebView
        // background thread, not the UI thread.
        mEditor.addJavascriptInterface(new JsDiaryEditor(mEditor), "App");
        mEditor.loadDataWithBaseURL("file:///android_res/raw/", ThemeUtil.genEditorTemplate(getBaseActivity()), "text/html", "utf-8", null);
    }

    /**
     * Reloads an image in the page when a cloud download for its hash completes; the receiver is
     * registered on the application context, so onDestroy must unregister it through the same
     * context.
     */
    private void initReceivers() {
        mBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String hash = intent.getStringExtra("EXTRA_HASH");

                if (intent.getAction().equals("_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER")) {
                    if (mEditor != null) {
                        reloadImg(hash);
                    }

                }
            }

        };
        getAppContext().registerReceiver(mBroadCastReceiver, new IntentFilter("_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER"));
    }

    /**
     * Only title, visible text and media count; raw content is ignored, so a page holding markup
     * but no visible text, no title and no media is treated as empty and the save ends with
     * RESULT_CANCELED.
     */
    private boolean isValidData(String title, String content, String content_visible, ArrayList<MediaData> medias) {

        return !(TextUtils.isEmpty(title) && TextUtils.isEmpty(content_visible) && (medias == null || medias.isEmpty()));
    }

    /**
     * Only the five attach items are consumed and forwarded to onAddMediaClick; any other id
     * returns false.
     */
    private void onAddMedia(View v) {

        PopupMenu menuFiles = new PopupMenu(getAppContext(), v);
        menuFiles.inflate(R.menu.menu_editor_add_media);
        menuFiles.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle item selection
                int itemId = item.getItemId();

                switch (itemId) {
                    case R.id.btn_attach_audio:
                    case R.id.btn_attach_photo:
                    case R.id.btn_take_photo:
                    case R.id.btn_record_video:
                    case R.id.btn_attach_video:
                        onAddMediaClick(itemId);
                        return true;

                    default:
                        break;
                }

                return false;
            }
        });
        menuFiles.show();

    }

    /**
     * Order matters: slidability, page editability and the keyboard follow mEditMode, entering
     * edit mode may start the location and weather clients, leaving it pushes the entry's mood,
     * weather, location and steps back into the page, and finally the menu icon and toolbar are
     * refreshed.
     */
    final void onEdit() {
        ((EditorActivity) getActivity()).setSlidable(!mEditMode);
        setContentEditable(mEditMode);
        if (mEditMode) {
            showSoftKeyboard();
            initContextIfNeed();
        } else {
            hideSoftKeyboard();
            updateContext();
        }
        getBaseActivity().invalidateOptionsMenu();
        updateBars();
    }

    private void onExport() {
    }

    private void onFinish() {
        getBaseActivity().finish();

    }

    final void onLoaded() {
    }

    private void onLoading() {
    }

    /**
     * The job name is the app name followed directly by the title with no separator; the named
     * adapter is used only when DiaryApplication.API21 is set.
     */
    private void onPrint() {
        PrintManager manager = (PrintManager) getBaseActivity().getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + mDiaryItem.getTitle();
        PrintDocumentAdapter adapter;
        if (DiaryApplication.API21) {
            adapter = mEditor.createPrintDocumentAdapter(jobName);
        } else {
            adapter = mEditor.createPrintDocumentAdapter();

        }
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        manager.print(jobName, adapter, attributes);

    }

    /**
     * Saving is asynchronous: the page's finishDiaryEditing answers through
     * JsDiaryEditor.finishEditing, which leads to onFinishEditing; back, home, share and leaving
     * edit mode all save this way.
     */
    final void onSave() {
        mEditor.loadUrl("javascript:finishDiaryEditing()");
    }

    private void setContentEditable(boolean contentEditable) {
        // Formatting a boolean with %s gives 'true' or 'false', which the page receives as a
        // string.
        mEditor.loadUrl(String.format("javascript:editDiary('%s')", contentEditable));
    }

    /**
     * The check icon replaces the up arrow; a tap on it arrives as android.R.id.home in
     * onMoreClick and saves.
     */
    private void setCustomHomeAsUp() { // custom action bar home icon
        ActionBar ab = getBaseActivity().getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.icon_check);
        ab.setDisplayUseLogoEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setIcon(null);
        ab.setLogo(null);
    }

    /**
     * Focus is requested before showing the keyboard because showSoftInput needs the editor to be
     * the focused view.
     */
    private void showSoftKeyboard() {
        mEditor.requestFocus(View.FOCUS_DOWN);

        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        mEditor.requestFocusFromTouch();
        imm.showSoftInput(mEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Pushes the entry's context fields into the page and the toolbar icons, one tag each.
     */
    private void updateContext() {
        updateMoods();
        updateWeather();
        updateLocation();
        updateStepCount();
    }

    /**
     * An empty location shows the off icon and clears the #location tag; otherwise the icon is
     * tinted with the theme's main colour by multiplying and the text is written into the tag, and
     * any error is logged rather than thrown.
     */
    final void updateLocation() {
        try {
            if (TextUtils.isEmpty(mDiaryItem.getLocation())) {

                mLocation.setImageResource(R.drawable.icon_location_off);
                mEditor.setHtml("#location", "");// remove tag location
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.icon_location);
                drawable.setColorFilter(ThemeUtil.getColor(getActivity(), R.attr.diaryColorMain), PorterDuff.Mode.MULTIPLY);
                mLocation.setImageDrawable(drawable);

                mEditor.setHtml("#location", mDiaryItem.getLocation());
            }
        } catch (Throwable e) {
            Logging.e(e);
        }

    }

    /**
     * A count of 0 leaves #steps untouched, so whatever the template holds there stays.
     */
    private void updateStepCount() {
        if (mDiaryItem.getStepCount() != 0) {
            mEditor.setHtml("#steps", "Step count: " + mDiaryItem.getStepCount());
        }
    }

    /**
     * ("France", "Paris") gives "Paris, France", ("", "Paris") gives "Paris", ("France", "") gives
     * "France", and two empty or null values give "".
     */
    public String createTextLocation(String country, String city) {
        // joins as "city, country" when both are present

        if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(city))
            country = city + ", " + country;
        else if (TextUtils.isEmpty(country)) {
            if (!TextUtils.isEmpty(city))
                country = city;
            else
                country = "";
        }
        return country;
    }

    /**
     * Null until onCreateView runs, so nothing that calls this may run before the view is created.
     */
    Context getAppContext() {
        return mAppContext;
    }

    BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Content URIs ask the resolver, file URIs map the extension, for example "clip.mp4" to
     * "video/mp4"; any other scheme returns null and the callers then insert nothing.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals("content")) {
            ContentResolver cr = getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else if (uri.getScheme().equals("file")) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        }
        return mimeType;
    }

    /**
     * Dispatches on the request codes started by onAddMediaClick, onClick, onJsItemClick and
     * onGetMedia; most successful branches set mDirty so the next save updates an existing entry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 100: // photo from gallery
                if (resultCode == Activity.RESULT_OK) {
                    String mime = getMimeType(data.getData());
                    if (!TextUtils.isEmpty(mime)) {
                        // Runs in parallel with other adds, and each add keeps its own placeholder
                        // hash.
                        new MyAddPhotoAsynTask(getAppContext(), mime, data.getData()).executeParalel();
                    }

                    // Set even when no MIME type was found and nothing was inserted.
                    mDirty = true;

                }
                break;

            case 101: // photo from camera
                if (resultCode == Activity.RESULT_OK) {
                    mDirty = true;

                    // The camera wrote straight into the cache file for mCurUID, so only the page
                    // element has to be added.
                    DiaryMedia media = new DiaryMedia("image/*", mCurUID);
                    mEditor.insert(media);

                }
                break;

            case 102: // video from camera

                if (resultCode == Activity.RESULT_OK) {
                    mDirty = true;
                    // set the first frame as the video poster

                    String errorIcon = cacheManager.putInputStream(getResources().openRawResource(R.drawable.image_loading), MediaData
                            .getCacheExt("image/*"));

                    Bitmap bitmap = BitmapUtil.getFirstFrameVideo(getAppContext(), outputVideoUri);

                    if (bitmap != null)
                        try {
                            cacheManager.putInputStream(errorIcon, BitmapUtil.bitmapToInputStream(bitmap),
                                    MediaData.getCacheExt("image/*"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    String hash = String.format("%s//%s?m=%s", "dimg:", errorIcon, "image/png");

                    updatePoster(mCurUID, hash);
                    mCurUID = "";

                } else {
                    // A cancelled recording removes both the placeholder file and its page
                    // element.
                    cacheManager.getFile(getAppContext(), mCurUID, MediaData.getCacheExt("video/*")).delete();
                    mEditor.remove(mCurUID);
                    mCurUID = "";

                }

                break;
            case 106: // video from device
                if (resultCode == Activity.RESULT_OK) {
                    String mimetype = getMimeType(data.getData());
                    if (!TextUtils.isEmpty(mimetype)) {
                        Uri uri = data.getData();

                        mDirty = true;

                        // Only content URIs have their size checked: a 16 MB video (16777216
                        // bytes) is over 15728640 and is refused with a toast, although mDirty has
                        // already been set.
                        if (uri.getScheme().equals("content")) {
                            long sizeVideo = getSizeVideoContentProvider(getAppContext(), uri);
                            if (sizeVideo > 15728640L) {
                                Toast.makeText(getAppContext(), getString(R.string.meida_size_max), Toast.LENGTH_SHORT).show();
                            } else
                                new MyAddVideoAsynTask(getAppContext(), uri, mimetype).executeParalel();
                        } else {
                            // Other schemes, such as file URIs, are inserted by their URI string
                            // without being copied into the cache.
                            DiaryMedia diaryMedia = new DiaryMedia(uri.toString());
                            mEditor.insert(diaryMedia);

                        }

                    }

                }
                break;

            case 107: // audio from device
                if (resultCode == Activity.RESULT_OK) {
                    String mimetype = getMimeType(data.getData());
                    if (!TextUtils.isEmpty(mimetype)) {
                    }

                    mDirty = true;

                }
                break;
            case 104: // mood picker

                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra gives -1 as the mood id.
                    int mid = data.getIntExtra("mid", -1);
                    mDiaryItem.setMoodId(mid);
                    updateMoods();

                    mDirty = true;

                }
                break;
            case 105: // weather picker

                if (resultCode == Activity.RESULT_OK) {
                    int mid = data.getIntExtra("mid", -1);

                    mDiaryItem.setWeather(mid);
                    updateWeather();

                    mDirty = true;

                }

                break;
            // listDelete, listOldUID and listNewUid come from MediaViewerActivity; the old and new
            // lists are paired by index, so entry i of listNewUid must exist for every entry of
            // listOldUID.
            case 103: // media viewer
                if (resultCode == Activity.RESULT_OK) {

                    ArrayList<MediaData> listDelete = data.getExtras().getParcelableArrayList("_EXTRA_ARRAY_MEDIADATA_DELETE");
                    ArrayList<MediaData> listOldUID = data.getExtras().getParcelableArrayList("_EXTRA_ARRAY_MEDIADATA_OLDUID");
                    ArrayList<MediaData> listNewUid = data.getExtras().getParcelableArrayList("_EXTRA_ARRAY_MEDIADATA_NEWUID");
                    // delete
                    for (MediaData deletedMedia : listDelete) {
                        mEditor.remove(deletedMedia.mHash);
                        mDiaryItem.getAssetLists().remove(new DiaryMedia(deletedMedia.mMimetype, deletedMedia.mHash));
                        if (deletedMedia.isVideo()) {
                            String backUp = deletedMedia.mPosterHash;
                            if (!TextUtils.isEmpty(backUp)) {
                                Uri backUpUri = Uri.parse(backUp);
                                String hashBField = backUpUri.getHost();
                                mDiaryItem.getAssetLists().remove(new DiaryMedia("image/png", hashBField));
                            }

                        }
                    }

                    mDirty = true;
                    // replace each old hash with its new hash
                    for (int i = 0; i < listOldUID.size(); i++) {
                        // old
                        String oldHash = listOldUID.get(i).mHash;
                        String oldMime = listOldUID.get(i).mMimetype;
                        DiaryMedia oldMedia = new DiaryMedia(oldMime, oldHash);

                        // Each replaced medium loses its asset entry and cache file, and its
                        // database row when the entry was already saved, before the new hash is
                        // added and swapped into the page.
                        mDiaryItem.getAssetLists().remove(oldMedia);
                        StorageUtil.deleteFile(oldMedia.getCacheFile(getAppContext()));
                        // delete database
                        if (mDiaryItem.getId() >= 0) { // already stored in the
                            // database
                            mDbHelper.deleteMediaData(oldHash, mDiaryItem.getId());
                        }
                        DiaryMedia newMedia = new DiaryMedia(listNewUid.get(i).mMimetype, listNewUid.get(i).mHash);

                        mDiaryItem.getAssetLists().add(newMedia);

                        mEditor.replace(oldHash, listNewUid.get(i).mHash);
                    }

                }

                break;
            case 1001: // location picker
                if (resultCode == Activity.RESULT_OK) {

                    // Missing coordinates default to 0, which onConnected later reads as "no
                    // location set".
                    double latitude = data.getDoubleExtra("LATITUDE", 0);
                    double longitude = data.getDoubleExtra("LONGITUDE", 0);
                    String address = data.getStringExtra("ADDRESS");

                    mDirty = true;
                    // update to internal memory
                    setLocationAndWeather(latitude, longitude);

                    // update to ui
                    mDiaryItem.setLocation(address);
                    updateLocation();

                }
                break;

            default:
                break;
        }
    }

    /**
     * Each branch starts an activity whose request code is handled in onActivityResult; both
     * camera branches pick the destination hash before launching so the result handler knows which
     * file to use.
     */
    protected void onAddMediaClick(int which) {
        if (which == R.id.btn_attach_photo) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 100);
            ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());
        } else if (which == R.id.btn_take_photo) {
            try {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes its photo directly into the cache file for this new hash, with
                // the "png" extension.
                mCurUID = cacheManager.genUId();
                outputFileUri = Uri.fromFile(cacheManager.getFile(getAppContext(), mCurUID, "png"));
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                startActivityForResult(captureIntent, 101);

                ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if (which == R.id.btn_attach_video) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("video/*");
            startActivityForResult(intent, 106);
            ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());
        } else if (which == R.id.btn_record_video) {

            try {
                Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                // When the resource opens, the generated id is replaced by the hash of the
                // placeholder file written under the video extension, and the camera then writes
                // the recording into the "mp4" file for that hash.
                mCurUID = cacheManager.genUId();

                // create waiting
                InputStream inputStream = getResources().openRawResource(R.drawable.image_loading);
                if (inputStream != null)
                    mCurUID = cacheManager.putInputStream(inputStream, MediaData.getCacheExt("video/mp4"));
                inputStream.close();

                outputVideoUri = Uri.fromFile(cacheManager.getFile(getAppContext(), mCurUID, "mp4"));

                DiaryMedia videoLoading = new DiaryMedia("video/mp4", mCurUID);
                mEditor.insert(videoLoading);

                videoCapture.putExtra(MediaStore.EXTRA_OUTPUT, outputVideoUri);

                // The duration limit for MediaStore capture is in seconds, so recordings stop
                // after 20 seconds.
                videoCapture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);

                startActivityForResult(videoCapture, 102);
                ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());

            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if (which == R.id.btn_attach_audio) {
            Intent intent_attachaudio = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent_attachaudio, 107);

        }

    }

    /**
     * Starts a save through the page; the activity closes later in onFinishEditing unless autoSave
     * or shareAction is set.
     */
    public void onBackPressed() {
        onSave();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.action_mood:
                Intent intent = new Intent(getAppContext(), MoodPicker.class);
                intent.putExtra("mid", mDiaryItem.getMoodId());
                startActivityForResult(intent, 104);

                ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());
                Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "mood");
                break;

            case R.id.weather:
                Intent intent_weather = new Intent(getAppContext(), WeatherPicker.class);

                intent_weather.putExtra("LATITUDE", mDiaryItem.getLatitude());
                intent_weather.putExtra("LONGITUDE", mDiaryItem.getLongitude());
                // Falls back to the text found by the weather lookup when the entry has no
                // location of its own.
                intent_weather.putExtra("ADDRESS", TextUtils.isEmpty(mDiaryItem.getLocation()) ? mTextWeatherLocation : mDiaryItem
                        .getLocation());
                intent_weather.putExtra("Temperature", mDiaryItem.getTemperature());
                intent_weather.putExtra("mid", mDiaryItem.getWeather());
                startActivityForResult(intent_weather, 105);

                ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());
                Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "weather");
                break;
            case R.id.location:
                // The location picker opens only with a network connection; otherwise a toast is
                // shown.
                if (DeviceUtil.checkInternetConnection(getAppContext())) {
                    Intent intent_mapChoose = new Intent(getAppContext(), LocationPicker.class);
                    intent_mapChoose.putExtra("LATITUDE", mDiaryItem.getLatitude());
                    intent_mapChoose.putExtra("LONGITUDE", mDiaryItem.getLongitude());
                    intent_mapChoose.putExtra("ADDRESS", mDiaryItem.getLocation());
                    startActivityForResult(intent_mapChoose, 1001);

                    ThemeUtil.setPendingTransitionBottomInBottomOut(getBaseActivity());

                    Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "place");

                } else
                    Toast.makeText(getAppContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                break;

            case R.id.btn_media:
                onAddMedia(v);
                Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "photo");
                break;
            default:
                break;
        }
    }

    /**
     * The share intent is built from the entry as it is when the menu is created; choosing a
     * target sets shareAction and clears autoSave, so the save that follows counts down doneSignal
     * instead of closing the screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor_more, menu);

        MenuItem item = menu.findItem(R.id.action_share);
        mShareActionProvider = (android.support.v7.widget.ShareActionProvider) MenuItemCompat.getActionProvider(item);

        setShareActionIntent();

        if (mShareActionProvider != null) {
            mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    EditorFragment.shareAction = true;
                    autoSave = false;
                    onSave();

                    return false;
                }
            });
        }
        // The print item becomes visible only when DiaryApplication.API19 is set.
        if (DiaryApplication.API19) {
            MenuItem itemPrint = menu.findItem(R.id.action_print);
            itemPrint.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The application context is stored first because every later step uses getAppContext; the
     * bars, editor, receiver and quick-return helper are then set up in that order, since the
     * helper needs mEditor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mAppContext =getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        mYahooWeatherListener = new DiaryYahooWeatherListener();
        mConf = Config.get(getAppContext());
        mDbHelper = DbHelper.getInstance(getAppContext());
        mDiaryId = mConf.getDiaryPresent();

        setHasOptionsMenu(true);

        // load data
        Bundle args = getArguments();
        // With no item id a new DiaryItem is created, timestamped with EXTRA_TS or the current
        // time; otherwise the stored item is loaded and mInitContext is set so its location and
        // weather are left alone.
        long diaryItemId = args.getLong("EXTRA_DIARY_ITEM_ID", -1L);
        mEditMode = args.getBoolean("EXTRA_EDIT", false);
        if (diaryItemId == -1) {
            mDiaryItem = new DiaryItem();
            mDiaryItem.setTimeCreated(args.getLong("EXTRA_TS", System.currentTimeMillis()));
        } else {
            mInitContext = true;
            mDiaryItem = mDbHelper.getDiaryItemByDiaryItemId(diaryItemId);
            // set off flag MessengerDiary
            DiaryApplication.resetNumMessagerNotification();
        }

        initBars(view);
        initEditor(view);
        initReceivers();
        mQRHelper = new QuickReturnHelper();
        mQRHelper.init();
        setCustomHomeAsUp();

        return view;

    }

    /**
     * Releases what initContextIfNeed and initReceivers acquired: the location client connection
     * and the receiver registered on the application context.
     */
    @Override
    public void onDestroy() {

        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }

        if (mBroadCastReceiver != null) {
            getAppContext().unregisterReceiver(mBroadCastReceiver);
        }
        super.onDestroy();

    }

    public void onFinishEditing(String title, String content, String content_visible, ArrayList<MediaData> medias, boolean dirty,
            Throwable throwable) {

        int code = Activity.RESULT_CANCELED;
        if (isValidData(title, content, content_visible, medias)) {
            boolean havePhoto = false;

            boolean haveAttachPhoto = false;
            for (MediaData media : medias) {

                // add video poster
                if (media.isVideo()) {
                    String backUServerPath = media.mPosterHash;
                    if (!TextUtils.isEmpty(backUServerPath)) {
                        Uri backUri = Uri.parse(backUServerPath);
                        String hashBField = backUri.getHost();
                        DiaryMedia diaryMedia = new DiaryMedia("image/png", hashBField);
                        // When mDiaryId is -1 the asset is added even if the list already contains
                        // it.
                        if (!mDiaryItem.getAssetLists().contains(diaryMedia) || mDiaryId == -1)
                            mDiaryItem.getAssetLists().add(diaryMedia);

                        if (!haveAttachPhoto) {
                            if (diaryMedia.isImg()) {
                                mDiaryItem.setPoster(diaryMedia.mHash);
                                haveAttachPhoto = true;
                            }

                        }
                        if (diaryMedia.isImg())
                            havePhoto = true;

                    }

                }
                DiaryMedia diaryMedia = new DiaryMedia(media.mMimetype, media.mHash);

                if (!mDiaryItem.getAssetLists().contains(diaryMedia) || mDiaryId == -1)
                    mDiaryItem.getAssetLists().add(diaryMedia);

                if (!haveAttachPhoto) {
                    if (diaryMedia.isImg()) {
                        mDiaryItem.setPoster(diaryMedia.mHash);
                        haveAttachPhoto = true;
                    }

                }
                if (diaryMedia.isImg())
                    havePhoto = true;
            }
            // With no image among the media and no image poster, the poster is cleared.
            if (medias.isEmpty() || !havePhoto) {
                mDiaryItem.setPoster("");
            }

            // The trimmed title is compared with the stored one: "  Trip " against "Trip" trims to
            // an equal value and does not mark the entry dirty, while clearing a stored title
            // does.
            if (!TextUtils.isEmpty(title)) {
                title = title.trim();
                if (!title.equals(mDiaryItem.getTitle()))
                    dirty = true;

            } else if (TextUtils.isEmpty(title)) {
                if (!TextUtils.isEmpty(mDiaryItem.getTitle()))
                    dirty = true;
            }
            if (!TextUtils.isEmpty(content_visible)) {

                content_visible = content_visible.trim();
            }

            mDiaryItem.setTitle(title);
            mDiaryItem.setContent(content);
            mDiaryItem.setContent_visible(content_visible);
            mDiaryItem.setTimeEdit(System.currentTimeMillis());

            // Entries that already have a server id are flagged for sync on every valid save.
            if (mDiaryItem.getServerId() > 0) {
                mDiaryItem.setNeedSync(1);
            }
            // A new entry (id below 0) is inserted whether or not it is dirty, and the returned id
            // is stored so later saves update the same row.
            if (mDiaryItem.getId() < 0) { // insert
                code = Activity.RESULT_OK;
                if (mConf.isLogin()) {
                    mDiaryItem.setCreateBy(mConf.getAccountId());
                    mDiaryItem.setCreateName(mConf.getNameAccount());
                    mDiaryItem.setCreateImagePath(mConf.getPathAvatarOnWeb());
                }
                long id = mDbHelper.insertDiaryItem(mDiaryItem, mConf.getDiaryPresent());
                mDiaryItem.setId(id);
            } else if (dirty) {
                // update diary to dbHelper
                code = Activity.RESULT_OK;
                mDbHelper.updateDiaryItem(mDiaryItem);
            }
        }

        // send result to listener
        Intent returnIntent = new Intent();
        // When the data is empty the result stays RESULT_CANCELED and a new entry reports id -1.
        returnIntent.putExtra("EXTRA_DIARY_ITEM_ID", mDiaryItem.getId());
        getBaseActivity().setResult(code, returnIntent);

        // Exactly one path is taken: a share save releases the latch, an autosave keeps the screen
        // open, and any other save marks the entry edited and finishes the activity.
        if (EditorFragment.shareAction) {
            doneSignal.countDown();

        } else if (this.autoSave) {
            autoSave = false;
            ((EditorActivity) getActivity()).setEdited(mDiaryItem.getId());

        } else {

            ((EditorActivity) getActivity()).setEdited(mDiaryItem.getId());
            onFinish();
        }
        EditorFragment.shareAction = false;

    }

    /**
     * Only the page's "mood" item is handled; other names are ignored.
     */
    protected void onJsItemClick(String itemName) {

        if ("mood".equals(itemName)) {
            startActivityForResult(new Intent(getAppContext(), MoodPicker.class).putExtra("mid", mDiaryItem.getMoodId()),
                    104);

            ThemeUtil.setPendingTransitionLeftInLeftOut(getBaseActivity());
        }
    }

    /**
     * Leaving edit mode through action_edit also saves with autoSave set, so the entry is stored
     * while the screen stays open; discard finishes without saving.
     */
    protected void onMoreClick(int itemId) {
        switch (itemId) {
            case R.id.action_edit:
                mEditMode = !mEditMode;
                onEdit();
                if (!mEditMode) {
                    autoSave = true;
                    onSave();
                }
                break;

            case R.id.action_discard:

                onFinish();
                Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "discard");
                break;
            case R.id.action_export:
                onExport();
                Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "export");
                break;
            case R.id.action_print:
                onPrint();
                Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "print");
                break;
            case R.id.action_set_tags:
                break;
            case android.R.id.home: // action bar home logo
                Logging.e("click on HOME");
                onSave();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ids onMoreClick ignores.
        onMoreClick(item.getItemId());
        return true;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem edit = menu.findItem(R.id.action_edit);
        // The edit item shows the review icon while editing and the edit icon otherwise.
        int editId = mEditMode ? R.drawable.icon_review : R.drawable.icon_editdiary;
        edit.setIcon(editId);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings the action bar back in case scrolling hid it before the fragment was paused.
        mQRHelper.showActionBar();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The client exists only after initContextIfNeed has run, so entries that never entered
        // edit mode do not reconnect.
        if (mLocationClient != null) {
            mLocationClient.connect();
        }
    }

    public void onToolbarClick(View v) {
        // Each toolbar button's tag holds the command name sent to the page and to analytics.
        String cmd = v.getTag().toString();
        mEditor.execToolbarCmd(cmd);

        Analytics.sendEvent(getActivity().getApplication(), "editor", "set", cmd);

    }

    public void reloadImg(String hash) {
        // The hash goes through EditorHelper.quote before being placed inside the single-quoted JS
        // argument.
        mEditor.loadUrl(String.format("javascript:reloadImg('%s')", EditorHelper.quote(hash)));
    }

    /**
     * Title and content come from the argument, the other fields from mDiaryItem; the eight values
     * are passed in the order title, content, mood, weather, modified, created, location, author,
     * which is the order of setDiary's parameters.
     */
    protected void setDiary(DiaryItem diaryItem) {
        String title = EditorHelper.quote(diaryItem.getTitle());
        String content = EditorHelper.quote(diaryItem.getContent());
        String mood = EditorHelper.quote(mDiaryItem.genMoodHtml(getAppContext()));
        String weather = EditorHelper.quote(mDiaryItem.genWeatherHtml(getAppContext()));
        String location = EditorHelper.quote(mDiaryItem.getLocation());
        String modified = EditorHelper.quote(getString(R.string.modified_, formatDateTime(mDiaryItem.getTimeEdit())));
        String created = EditorHelper.quote(getString(R.string.written_, formatDateTime(mDiaryItem.getTimeCreated())));
        String author = EditorHelper.quote(mDiaryItem.genAuthor(getAppContext(), mDbHelper.getDiaryById(mDiaryId, false)));

        Logging.e("title: %s", title);
        Logging.e("content: %s", content);
        mEditor.loadUrl(String.format("javascript:setDiary('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s')", title, content, mood, weather,
                modified, created, location, author));

        mMood_Image.setImageDrawable(diaryItem.getMoodDrawable(getAppContext()));

    }

    /**
     * Stores the coordinates and, once the weather client exists, starts a lookup whose answer
     * arrives in DiaryYahooWeatherListener.gotWeatherInfo.
     */
    protected void setLocationAndWeather(double latitude, double longitude) {
        mDiaryItem.setLatitude(latitude);
        mDiaryItem.setLongitude(longitude);

        if (mYahooWeather != null) {
            mYahooWeather.queryYahooWeatherByLatLon(getAppContext(), "" + latitude, "" + longitude, mYahooWeatherListener);
        }

    }

    protected void setShareActionIntent() {
        if (mShareActionProvider != null)
            mShareActionProvider.setShareIntent(mDiaryItem.genShareIntent(getAppContext()));
    }

    /**
     * In edit mode the toolbar is shown and its formatting bar appears only while the editor has
     * focus; outside edit mode the whole toolbar is hidden.
     */
    protected void updateBars() {
        if (mEditMode) {
            if (!mEditorFocus)
                mEditorBar.setVisibility(View.GONE);
            else
                mEditorBar.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);

        } else
            mToolbar.setVisibility(View.GONE);
    }

    void updateMoods() {
        mEditor.setHtml("#mood", mDiaryItem.genMoodHtml(getAppContext()));
        mMood_Image.setImageDrawable(mDiaryItem.getMoodDrawable(getAppContext()));

    }

    public void updatePoster(String mHashVideo, String hash) {
        // Unlike reloadImg, both values are inserted into the JS call without quoting.
        mEditor.loadUrl(String.format("javascript:updatePoster('%s', '%s')", mHashVideo, hash));
    }

    /**
     * A weather id with no known Weather shows the unknown icon and clears #weather; errors are
     * logged rather than thrown.
     */
    void updateWeather() {
        try {
            Weather weather = EditorHelper.getWeather(getAppContext(), mDiaryItem.getWeather());
            if (weather != null) {
                mEditor.setHtml("#weather", mDiaryItem.genWeatherHtml(getAppContext()));
                btnweather.setImageResource(weather.mIconResId);

            } else {
                btnweather.setImageResource(R.drawable.weather_icon_unknown);
                mEditor.setHtml("#weather", "");// remove tag weather

            }
        } catch (Throwable e) {
            Logging.e(e);
        }

    }

    class DiaryConnectionCallbacks implements GooglePlayServicesClient.ConnectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener {

        /**
         * getGPS is only logged; the entry's location is filled from the client's last fix only
         * when it has none yet (both coordinates exactly 0), otherwise the stored location is just
         * redrawn.
         */
        @Override
        public void onConnected(Bundle bundle) {
            Location currentLocation = mLocationClient.getLastLocation();

            double[] gps = getGPS();
            Log.e("location", gps[0] + " and " + gps[1]);

            if (currentLocation != null && mDiaryItem.getLatitude() == 0 && mDiaryItem.getLongitude() == 0) {
                Log.e("location", currentLocation.getLatitude() + " and " + currentLocation.getLongitude());
                final double latitude = currentLocation.getLatitude();
                final double longitude = currentLocation.getLongitude();
                setLocationAndWeather(latitude, longitude);

                // Geocoding can block on the network, so it runs off the UI thread and writes the
                // result back in onPostExecute.
                new AsyncTask<Void, Void, String>() {
                    Geocoder geocoder;

                    @Override
                    protected String doInBackground(Void... params) {

                        String addressString = "";
                        if (geocoder == null)
                            geocoder = new Geocoder(getAppContext(), Locale.getDefault());
                        try {
                            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                            if (addresses != null && addresses.size() > 0) {
                                Address address = addresses.get(0);
                                // Joins the first three address lines with ", "; a missing line
                                // is skipped.
                                StringBuilder sb = new StringBuilder();
                                // For lines "1 Main St", null and "Springfield" the result is "1
                                // Main St, Springfield".
                                for (int i = 0; i < 3; i++) {
                                    String line = address.getAddressLine(i);
                                    if (line != null) {
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(line);
                                    }
                                }
                                addressString = sb.toString();
                            }
                        } catch (IOException e) {
                            // A lookup failure yields "", which clears the location tag and shows
                            // the off icon.
                            addressString = "";
                        }

                        return addressString;
                    }

                    @Override
                    protected void onPostExecute(String result) {

                        mDiaryItem.setLocation(result);
                        updateLocation();
                        super.onPostExecute(result);
                    }

                }.execute();
            } else {
                updateLocation();
            }

        }

        @Override
        public void onDisconnected() {
            Log.e("onDisconnected", "onDisconnected");

        }

        /**
         * Walks the enabled providers from last to first and keeps the first non-null last-known
         * fix; with none, both values stay 0.
         */
        private double[] getGPS() {
            LocationManager lm = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            /*
             * Loop over the array backwards, and if you get a location, then
             * break out the loop
             */
            Location l = null;

            for (int i = providers.size() - 1; i >= 0; i--) {
                l = lm.getLastKnownLocation(providers.get(i));
                if (l != null)
                    break;
            }

            double[] gps = new double[2];
            if (l != null) {
                gps[0] = l.getLatitude();
                gps[1] = l.getLongitude();
            }

            return gps;
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e("onConnectionFailed", "" + result.toString());

        }

    }

    class DiaryJsCallback implements DiaryEditor.JsCallback {

        /**
         * Returns the index whose hash matches data, or 0 when data is null or nothing matches, so
         * the viewer then opens at the first item.
         */
        private int getCurrentPhoto(ArrayList<MediaData> mMedias, MediaData data) {

            if (data != null) {
                for (int i = 0; i < mMedias.size(); i++) {
                    if (mMedias.get(i).mHash.equals(data.mHash)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public void onEvalDone(final int result) {
            getBaseActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (result != ResultCode.OK) {
                        BaseActivity activity = getBaseActivity();
                        new AlertDialog.Builder(activity, activity.getDialogThemeResId())
                                .setMessage(R.string.error_js_execution)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }

                }
            });
        }

        @Override
        public void onFinishEditing(String title, String content, final ArrayList<MediaData> medias, Throwable error) {
            // Empty
        }

        @Override
        public void onGetHtml(String html, Throwable error) {
            // Empty.
        }

        /**
         * Answers the getMedias request made in onMediaClick and opens the viewer at the tapped
         * image; an empty list or no remembered tap does nothing.
         */
        @Override
        public void onGetMedia(final ArrayList<MediaData> medias, Throwable error) {
            if (medias == null || medias.size() == 0)
                return;
            if (mCurrentData == null)
                return;

            final int currentPhoto = getCurrentPhoto(medias, mCurrentData);

            mCurrentPhoto = currentPhoto;

            Intent intent = new Intent(getAppContext(), MediaViewerActivity.class);

            intent.putExtra("_EXTRA_ARRAY_MEDIADATA_VIEWER_ACTIVITY", medias);
            intent.putExtra("_EXTRA_DIARY_ITEM_ID_VIEWER_ACTIVITY", mDiaryItem.getId());
            intent.putExtra("_EXTRA_CURRENT_PHOTO_VIEWER_ACTIVITY", mCurrentPhoto);

            startActivityForResult(intent, 103);
            ThemeUtil.setPendingTransitionLeftInLeftOut(getBaseActivity());

        }

        @Override
        public void onIsContentEditable(boolean editable, Throwable error) {
            // Empty.
        }

        @Override
        public void onMediaClick(final MediaData media, Throwable error) {
            // Only image taps open the viewer; the medium is remembered so onGetMedia can find its
            // index.
            getBaseActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (media != null) {
                        if (media.isImg()) {
                            mEditor.getMedias(true);
                            mCurrentData = media;

                        }
                    }
                }
            });

        }

        @Override
        public void onUpdateToolbar(boolean[] states) {
            // The states array comes from the page and is handed to the toolbar unchanged.
            if (states != null)
                mToolbar.onStateChanged(states);

        }

    }

    /**
     * Connection and parsing failures are ignored, so the entry keeps its previous weather.
     */
    class DiaryYahooWeatherListener implements YahooWeatherExceptionListener, YahooWeatherInfoListener {

        @Override
        public void gotWeatherInfo(WeatherInfo weatherInfo) {
            if (weatherInfo != null) {

                // Weather code and temperature are written into the entry before the broadcast and
                // updateWeather read them.
                mDiaryItem.setWeatherWithForeCast(weatherInfo.getCurrentCode());

                mDiaryItem.setTemperature(weatherInfo.getCurrentTempC());
                String mTextFormatLocation = createTextLocation(weatherInfo.getLocationCountry(), weatherInfo.getLocationCity());
                // The entry's own location wins; the "city, country" text from the weather result
                // is used only when the entry has none.
                mTextWeatherLocation = mDiaryItem.getLocation();
                if (!TextUtils.isEmpty(mTextFormatLocation) && TextUtils.isEmpty(mTextWeatherLocation))
                    mTextWeatherLocation = mTextFormatLocation;

                // Broadcasts the new weather values under "update_infor_weather" with the same
                // extras the weather picker is started with.
                Intent intent = new Intent("update_infor_weather");

                intent.putExtra("Temperature", mDiaryItem.getTemperature());
                intent.putExtra("ADDRESS", mTextWeatherLocation);
                intent.putExtra("mid", mDiaryItem.getWeather());
                getAppContext().sendBroadcast(intent);
                updateWeather();

            } else {
                Log.e("dont weather", "load location");
            }

        }

        @Override
        public void onFailConnection(Exception exception) {

        }

        @Override
        public void onFailParsing(Exception exception) {

        }

    }

    class JsDiaryEditor extends JsObject {

        public JsDiaryEditor(DiaryEditor editor) {
            super(editor);
        }

        @JavascriptInterface
        public void finishEditing(final String title, final String content, final String content_visible, final String json_medias,
                final boolean dirty) {
            getBaseActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // OR-ed, so changes recorded by the pickers are not lost when the page reports
                    // the content as clean.
                    mDirty |= dirty;
                    try {

                        ArrayList<MediaData> medias = convertJsonToMedia(json_medias);
                        // The bridge runs off the UI thread, so saving is posted to the UI thread.
                        onFinishEditing(title, content, content_visible, medias, mDirty, null);
                    } catch (Throwable error) {
                        // If the media JSON cannot be converted, the save still runs with no media
                        // and the error passed along.
                        onFinishEditing(title, content, content_visible, new ArrayList<MediaData>(), mDirty, error);
                    }
                }
            });

        }

        @JavascriptInterface
        public void focusin(String event) {
            // Any focus event other than "editor" counts as leaving the editor.
            if ("editor".equals(event))
                mEditorFocus = true;
            else
                mEditorFocus = false;
            getBaseActivity().runOnUiThread(mFocusInRunnable);
        }

        @JavascriptInterface
        public void onItemClick(final String itemName) {
            getBaseActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onJsItemClick(itemName);
                }
            });
        }

    }

    // quickreturn
    class QuickReturnHelper {
        /**
         * Running sum of every vertical scroll delta since the listener was attached.
         */
        private int scrollingOffset = 0;
        /**
         * Sum of deltas in the current direction; reset to 0 on the first delta after the
         * direction flips.
         */
        private int updownOffset = 0;
        private int headerHeight;
        private boolean isUp;
        /**
         * Tracks the bar's visibility so hide and show each call the action bar only on a change.
         */
        boolean isShown = true;

        void hideActionBar() {
            if (isShown) {
                getBaseActivity().getSupportActionBar().hide();
                isShown = false;
            }

        }

        public void init() {
            mEditor.setOnScrollChangedListener(new DiaryEditor.onScrollChanged() {

                @Override
                public void onVScrollChanged(int y) {
                    QuickReturnHelper.this.onVScrollChanged(y);

                }

            });
        }

        /**
         * y is a scroll delta: from a fresh start, deltas -30 and -30 first reset updownOffset and
         * take no action, then reach scrollingOffset -60, below -48, and hide the bar; a positive
         * delta after upward moves only resets, and the next one shows the bar if scrollingOffset
         * is below 20 or updownOffset exceeds 20.
         */
        final void onVScrollChanged(int y) {
            scrollingOffset += y;
            final int sensitiveThreshhold = 20;

            if (y > 0) {
                if (isUp) {
                    updownOffset = 0;
                } else {
                    updownOffset += y;
                }
                isUp = false;

            } else if (y < 0) {
                if (!isUp) {
                    updownOffset = 0;
                } else {
                    updownOffset += y;
                }
                isUp = true;

            } else {
                return; // skip 0
            }

            // hide or show action bar

            if (updownOffset != 0) {
                // Used only as a threshold: hiding needs the summed offset below -48.
                headerHeight = 48;

                if (isUp && (scrollingOffset < -headerHeight)) {
                    hideActionBar();
                } else if (!isUp && ((scrollingOffset < sensitiveThreshhold) || (Math.abs(updownOffset) > sensitiveThreshhold))) {
                    showActionBar();
                }
            }

        }

        void showActionBar() {
            if (!isShown) {
                getBaseActivity().getSupportActionBar().show();
                isShown = true;
            }

        }
    }

}
