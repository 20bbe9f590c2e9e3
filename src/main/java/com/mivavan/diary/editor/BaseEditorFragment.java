/*
 * Runs the editor screen for one diary entry: a WebView-based editor from getEditor() shows the
 * entry, and this class loads or creates the DiaryItem and handles toolbar, media, location,
 * weather and saving. initData must run first, since it sets mAppContext, mConf, mDbHelper and
 * mDiaryItem, which nearly every other method reads. Media taken from other activities is copied
 * into CacheManager under a hash and appears in the page as a placeholder. JavaScript calls such
 * as reloadImg and updatePoster then refresh that placeholder. Saving is two-step: onSave only
 * asks the page to run finishDiaryEditing, and the six-argument onFinishEditing writes the content
 * to DbHelper and chooses to finish, stay open or release doneSignal.
 */
package com.mivavan.diary.editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.apk;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mivavan.analytics.Analytics;
import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.WrapperActivity;
import com.mivavan.diary.core.cache.AccountManager;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.fragment.BaseFragment;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.model.PlaceModel;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.util.StorageUtil;
import com.mivavan.diary.dialog.DialogPickTime;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.PermissionUtil;
import com.mivavan.diary.util.ViewUtil;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.mivavan.diary.weather.NetworkUtils;
import com.mivavan.diary.weather.WeatherInfo;
import com.mivavan.diary.weather.YahooWeather;
import com.mivavan.diary.weather.YahooWeatherExceptionListener;
import com.mivavan.diary.weather.YahooWeatherInfoListener;
import com.mivavan.util.AsyncTaskCompat;
import com.mivavan.util.PrefUtils;
import com.mivavan.util.ThemeUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.google.android.gms.location.h;
import com.google.android.gms.location.places.d;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Subclasses supply the editor, the header, mood, weather and location views, keyboard handling
 * and the pickers. This class keeps the entry, the edit mode and the save flags they all share.
 */
public abstract class BaseEditorFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, ObservableScrollViewCallbacks {
    /**
     * Diary the entry belongs to. It is -1 until initData reads EXTRA_DIARY_ID, and the default
     * comes from Config's present diary. It is passed to insertDiaryItem, and while it is -1
     * onFinishEditing re-adds media assets without checking for duplicates.
     */
    public long mDiaryId = -1;
    /**
     * Returns null once the fragment is detached, because getEditorActivity then yields null.
     */
    public Diary getDiary() {
        EditorActivity activity = getEditorActivity();
        if (activity != null) {
            return activity.getDiary();
        }
        return null;
    }

    public DiaryItem getDiaryItem() {
        return mDiaryItem;
    }

    /**
     * Every page call in this class (loadUrl, insert, remove, replace, print) goes through this
     * editor, so it must exist before initEditor runs.
     */
    protected abstract BaseDiaryEditor getEditor();

    /**
     * Casts the host activity, so this fragment only works inside an EditorActivity.
     */
    public EditorActivity getEditorActivity() {
        return (EditorActivity) getActivity();
    }

    /**
     * Toolbar item that toggles edit mode. initToolbar looks it up and tints it.
     */
    private MenuItem mEditModeItem;

    /**
     * Shown only while editing. enableEditMode switches it between VISIBLE and GONE.
     */
    protected View mBtnDone;

    public View toolbar;

    /**
     * Multiply filter in the theme's diaryColorMain700 colour, built at the end of initData.
     */
    protected ColorFilter mColorFilter;

    protected int indicatorSize;
    protected String mCurUID;
    protected CacheManager cacheManager = CacheManager.getInstance();


    /**
     * OFF means read-only. initData starts in TITLE when EXTRA_EDIT is true, and the edit toggle
     * switches between OFF and mLastEditableMode.
     */
    public MODE mode = MODE.OFF;
    /**
     * Forces a save on the next updateEditMode even when mode is OFF, so leaving edit mode still
     * writes the entry. updateEditMode clears it before saving.
     */
    protected boolean canSave = false;
    protected boolean isVisible = false;

    /**
     * When set, the next save result keeps the editor open instead of finishing it.
     * onFinishEditing clears it after use.
     */
    protected boolean autoSave = false;
    /**
     * When set, the next save result counts doneSignal down instead of finishing. It is reset
     * after every save result.
     */
    protected boolean shareAction = false;
    /**
     * Set true by the media, location, date and edit-toggle paths whenever the entry changes.
     */
    public boolean mDirty = false;


    /**
     * The entry being edited. initData creates a new one or loads it from the database, and most
     * methods assume it is non-null.
     */
    public DiaryItem mDiaryItem;
    public MediaData mCurrentData;
    protected int mCurrentPhoto;

    /**
     * Stays null until initContextIfNeed runs, and while it is null setLocationAndWeather skips
     * the weather query.
     */
    protected YahooWeather mYahooWeather;

    /**
     * Builds the location popup. It offers "remove" only when the entry has a location, plus
     * "repick" and up to three stored places other than the current one. Nothing is shown when
     * mDiaryItem is null.
     */
    private void showPopupMenu(final View anchor) {
        final PopupMenu popup = new PopupMenu(getEditorActivity(), anchor);
        popup.inflate(R.menu.menu_location);

        if (mDiaryItem != null) {

            String location = mDiaryItem.getLocation();
            popup.getMenu().findItem(R.id.action_remove).setVisible(!TextUtils.isEmpty(location));

            final ArrayList<PlaceModel> items = mDbHelper.getDiaryItemsAddressesRepick(5);
            if (!items.isEmpty()) {
                // Walks backwards so that removing an index does not shift entries still to be
                // checked. With [A, cur, cur], indexes 2 and then 1 are removed and [A] is left.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (TextUtils.equals(items.get(i).location, location)) {
                        items.remove(i);
                    }
                }
                // Caps the list at three. For example, five stored places with one equal to the
                // current location leave four, and three are shown.
                int count = items.size() < 3 ? items.size() : 3;
                for (int i = 0; i < count; i++) {
                    PlaceModel placeModel = items.get(i);
                    // Each stored place uses its list index (0 to 2) as its menu id, and the click
                    // handler looks the place up by that index. Resource ids such as action_remove
                    // are large generated values, so they cannot collide with 0 to 2.
                    popup.getMenu().add(Menu.NONE, i, i, placeModel.location);
                    popup.getMenu().findItem(i).setIcon(R.drawable.ic_location);
                }
            }

            ViewUtil.setForceShowIcon(popup);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Clearing sets both coordinates to 0. Zero coordinates are treated as "no
                    // location" in onConnected and startPlacePicker.
                    if (item.getItemId() == R.id.action_remove) {
                        mDiaryItem.setLatitude(0);
                        mDiaryItem.setLongitude(0);
                        mDiaryItem.setLocation("");
                        updateLocation();
                        mDirty = true;
                    } else if (item.getItemId() == R.id.action_repick) {
                        startPlacePicker();
                    } else {
                        // Reads from the same filtered list captured as final above, so the index
                        // matches the one given when the item was added.
                        int index = item.getItemId();
                        PlaceModel place = items.get(index);
                        mDiaryItem.setLocation(place.location);
                        mDiaryItem.setLongitude(place.lon);
                        mDiaryItem.setLatitude(place.lat);
                        updateLocation();
                        mDirty = true;
                    }
                    return false;
                }
            });
            popup.show();
        }
    }



    /**
     * Wraps the icon with DrawableCompat so the tint also applies on older platforms, then sets
     * the text_secondary colour.
     */
    private void tintMenuIcon(MenuItem item) {
        Drawable normalDrawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(normalDrawable, getResources().getColor(R.color.text_secondary));
        item.setIcon(normalDrawable);
    }

    protected Config mConf;
	protected Context mAppContext;
	protected DbHelper mDbHelper;

    /**
     * All three flags are simply "mode is not OFF". While editing, sliding is turned off, the head
     * bar gets showAll=true, the content becomes editable and the done button is shown. Leaving
     * edit mode reverses each of these.
     */
    protected void enableEditMode() {
        boolean disableSlide = mode != MODE.OFF;
        boolean disableCarMedia = mode != MODE.OFF;
        boolean disableDate = mode != MODE.OFF;

        try {
            // Sliding is changed only while this fragment's menu is visible, as tracked by
            // setMenuVisibility. Any failure is logged so the view updates below still run.
            if (isVisible) {
                getEditorActivity().setSlidable(!disableSlide);
            }
        } catch (Throwable e) {
            Logging.e(e);
        }
        updateHeadBarView(disableDate);
        setContentEditable(disableCarMedia);
        mBtnDone.setVisibility(disableCarMedia ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the fragment arguments. EXTRA_DIARY_ITEM_ID of -1 means a new entry stamped with the
     * current account and with EXTRA_TS, or the current time, as its creation time. Any other id
     * loads the stored entry.
     */
    protected void initData() {
        mAppContext = getActivity().getApplicationContext();
        mConf = Config.get(getAppContext());
		mDbHelper = DbHelper.getInstance(getAppContext());
        mDiaryId = getArguments().getLong("EXTRA_DIARY_ID", mConf.getDiaryPresent());
    	Bundle b = getArguments();
        long diaryItemId = b.getLong("EXTRA_DIARY_ITEM_ID", -1);
        boolean isOpenEdit = b.getBoolean("EXTRA_EDIT", false);

        mode = isOpenEdit ? MODE.TITLE: MODE.OFF;

        if (diaryItemId == -1) {
            mDiaryItem = new DiaryItem();
            mDiaryItem.setCreateBy(mConf.getAccountId());
            mDiaryItem.setCreateName(mConf.getNameAccount());
            mDiaryItem.setCreateImagePath(mConf.getPathAvatarOnWeb());
            mDiaryItem.setTimeCreated(b.getLong("EXTRA_TS", System.currentTimeMillis()));
        } else {
            // Marking the context as initialised here means initContextIfNeed never starts
            // automatic location or weather lookup for an existing entry.
            mInitContext = true;
            mDiaryItem = mDbHelper.getDiaryItemByDiaryItemId(diaryItemId, true);
            DiaryApplication.resetNumMessagerNotification();
        }

        mColorFilter = new PorterDuffColorFilter(ThemeUtil.getColor(getActivity(), R.attr.diaryColorMain700), PorterDuff.Mode.MULTIPLY);
    }

	/**
	 * Attaches this fragment as focus listener, sets a background with alpha 1 of 255, and
	 * installs a WebViewClient. The client forwards page completion to the subclass and serves
	 * media URLs from the cache.
	 */
	protected void initEditor(View v) {
        BaseDiaryEditor editor = getEditor();
        editor.setOnFocusChangeListener(this);
        editor.setBackgroundColor(Color.argb(1, 0, 0, 0));
        editor.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onWebpagePageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The page addresses media as dimg://<hash>?m=<mime> (dvideo:, daudio:); they are
                // served from the media cache.
                Uri uri = Uri.parse(url);
                if (url.startsWith("dimg:") || url.startsWith("dvideo:") || url.startsWith("daudio:")) {
                    String mime = uri.getQueryParameter("m");
                    try {
                        return new WebResourceResponse(mime, null, new FileInputStream(cacheManager.getFile(getAppContext(), uri.getHost(), MediaData.getCacheExt(mime))));
                    } catch (FileNotFoundException e) {
                        return null;
                    }
                }
                // Any other URL gets the default WebViewClient handling.
                return super.shouldInterceptRequest(view, url);
            }
        });
	}

    /**
     * Called after every page load finishes in the editor.
     */
    protected abstract void onWebpagePageFinished(WebView view, String url);

    protected ShareActionProvider mShareActionProvider;

    /**
     * Uses the toolbar's own menu instead of the activity options menu. The navigation check icon
     * and every menu item go through onMoreClick. This must run before enableEditMode, because it
     * assigns mBtnDone.
     */
    protected final void initToolbar(View content) {
        setHasOptionsMenu(false);
        Toolbar toolbar = (Toolbar) content.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_toolbar_check);
        toolbar.inflateMenu(R.menu.menu_editor_more);
        Menu menu = toolbar.getMenu();
        mShareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(menu.findItem(R.id.action_share));
        // genShareIntent reads mDiaryItem, so initData must already have run. The intent is built
        // here only while the fragment is visible.
        if (isVisible) {
            setShareActionIntent();
        }

        if (mShareActionProvider != null) {
            mShareActionProvider
                    .setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                        @Override
                        public boolean onShareTargetSelected(
                                ShareActionProvider source, Intent intent) {
                            StringBuilder s = new StringBuilder();
                            s.append(intent.getComponent());
                            s.append("");
                            s.append(intent.getAction());
                            Toast.makeText(getActivity(), s.toString(),
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    });
        }

        // PrintManager exists only from API 19, so the print item stays hidden below that.
        if (DiaryApplication.API19) {
            menu.findItem(R.id.action_print).setVisible(true);
        }

        mEditModeItem = menu.findItem(R.id.action_edit);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(android.R.id.home);
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMoreClick(item.getItemId());
                return false;
            }
        });
        toolbar.post(new Runnable() {
            @Override
            public void run() {

            }
        });

        // The done button shares onClick with the rest of the fragment.
        mBtnDone = content.findViewById(R.id.action_done);
        mBtnDone.setOnClickListener(this);

        tintMenuIcon(mEditModeItem);
        tintMenuIcon(menu.findItem(R.id.action_overflow));
    }

	/**
	 * Runs once per fragment because of mInitContext, and only for new entries, since initData
	 * sets the flag for stored ones. It sets up the weather client and builds mGoogleApiClient
	 * with mDiaryConnectionCallbacks registered for both callback types.
	 */
	protected final void initContextIfNeed() {
		if (!mInitContext) {
            // The flag is set before anything that can throw, so a failure further down is never
            // retried on a later call.
            mInitContext = true;
            mYahooWeather = YahooWeather.getInstance(5000, 5000, false);
            // The same listener object also receives weather results, because
            // setLocationAndWeather passes it to each query.
            mYahooWeatherListener = new DiaryYahooWeatherListener();
            mYahooWeather.setExceptionListener(mYahooWeatherListener);
            mYahooWeather.setNeedDownloadIcons(false);
            try {
                mDiaryConnectionCallbacks = new DiaryConnectionCallbacks();
                mGoogleApiClient = new c.a(getActivity())
                                    .a(h.a)
                                    .a((c.b) mDiaryConnectionCallbacks)
                                    .a((c.c_2) mDiaryConnectionCallbacks)
                                    .b();
                if (!mGoogleApiClient.j() && !mGoogleApiClient.i()) {
                    mGoogleApiClient.e();
                }
            } catch (Throwable e) {
                FabricHelper.report(this,"initContextIfNeed", e);
            }

		}
	}

    protected c mGoogleApiClient;

    /**
     * Fills in location and weather for an entry that has no coordinates yet once the connection
     * comes up. Suspension is ignored and failure is only logged.
     */
    class DiaryConnectionCallbacks implements c.b, c.c_2 {

        /**
         * Returns {latitude, longitude} from the first enabled provider with a last known fix,
         * checking providers from last to first. It returns {0, 0} when none has a fix, and
         * onConnected only logs the result.
         */
        private double[] getGPS() {
            LocationManager lm = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            /* Walk the providers backwards and stop at the first one with a known location */
            Location l = null;

            for (int i=providers.size()-1; i>=0; i--) {
                l = lm.getLastKnownLocation(providers.get(i));
                if (l != null) break;
            }

            double[] gps = new double[2];
            if (l != null) {
                gps[0] = l.getLatitude();
                gps[1] = l.getLongitude();
            }
            return gps;
        }

        @Override
        public void onConnected(Bundle bundle) {
            Location mLastLocation = h.b.a(mGoogleApiClient);

            double[] gps = getGPS();

            Log.e("location", gps[0] + " and " + gps[1]);

            // Auto-fill happens only when a last location exists and the entry still has 0/0
            // coordinates, so a place the user already picked is kept. Coordinates and the weather
            // query are set at once, and the address is looked up in the background.
            if (mLastLocation != null && mDiaryItem.getLatitude() == 0 && mDiaryItem.getLongitude() == 0) {
                Log.e("location", mLastLocation.getLatitude() + " and " + mLastLocation.getLongitude());
                final double latitude = mLastLocation.getLatitude();
                final double longitude = mLastLocation.getLongitude();
                setLocationAndWeather(latitude, longitude);
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        Geocoder geocoder;
                        List<Address> addresses = null;
                        geocoder = new Geocoder(getAppContext(), Locale.getDefault());
                        try {
                            // Asks for one result. An IOException leaves addresses null, and the
                            // location text then becomes the empty string.
                            addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        String address = "";
                        if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
                            Address first = addresses.get(0);
                            // The text is "sub-admin area, admin area" from the first address.
                            address = first.getSubAdminArea() + ", " + first.getAdminArea();

                        }
                        return address;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        mDiaryItem.setLocation(s);
                        mDiaryItem.setLatitude(latitude);
                        mDiaryItem.setLongitude(longitude);

                        updateLocation();
                    }
                }.execute();
            } else {
                // Without a usable fix, or when the entry already has coordinates, only the
                // location view is refreshed.
                updateLocation();
            }

        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

            Log.e("onConnectionFailed", connectionResult.toString() + "");
        }
    }



    /**
     * Asks the page to reload the media element for uid. The uid is escaped so that quotes in it
     * cannot end the single-quoted JavaScript literal early.
     */
    public final void reloadImg(final String uid) {
		getEditor().loadUrl(String.format("javascript:reloadImg('%s')", escapeJsString(uid)));
	}

    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '\'') {
                sb.append("\\'");
            } else if (ch == '"') {
                sb.append("\\\"");
            } else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == '%'
                    || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04X", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * -1000 marks "no temperature" and gives "". With unit setting 0 the Celsius value is cut to
     * an int, so 21.7 gives "21°C". Any other setting converts through NetworkUtils and appends
     * "°F".
     */
    protected final String formateTemperature(Context context, DiaryItem item) {
        float fTemperatureC = item.getTemperature();
        if (fTemperatureC != -1000) {
            int type = Config.get(context).getWeatherTemperatureUnit();
            if (type == 0) {
                return ((int)fTemperatureC) + "°C";
            } else {
                return NetworkUtils.convertCelciusToFahrenheit(fTemperatureC) + "°F";
            }
        }
        return "";
    }

	/**
	 * The entry has data if it has title text, original text or at least one media item. The HTML
	 * content argument is not checked, so an empty title and empty text with one photo still
	 * counts as valid.
	 */
	protected final boolean isValidData(String content_visible, String content, String original_content, ArrayList<MediaData> array) {
		if (!TextUtils.isEmpty(content_visible) || !TextUtils.isEmpty(original_content) || (array != null && !array.isEmpty())) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the picked video into the cache under hash, with the extension taken from mMime,
	 * which overwrites any placeholder stored there. No size check is made, and a missing source
	 * is only logged.
	 */
	protected final void getVideoMedia(Uri uri, String hash, String mMime) {
		try {
			InputStream attachmentStream = getAppContext().getContentResolver().openInputStream(uri);
			if (attachmentStream != null) {
				cacheManager.putInputStream(hash, attachmentStream, MediaData.getCacheExt(mMime));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the SIZE column of the first row. It returns 0 when there is no cursor or row, and
	 * callers let 0 pass their 15 MiB check.
	 */
	protected final long getSizeVideoContentProvider(Context context, Uri uri) {
		String[] portProjection = { MediaStore.Video.VideoColumns.SIZE };
		long out = 0;
		Cursor portCursor = MediaStore.Video.query(context.getContentResolver(), uri, portProjection);
		if (portCursor != null) {
			try {
				if (portCursor.moveToFirst()) {
					out = portCursor.getLong(0);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (portCursor != null) {
			portCursor.close();
		}
		return out;
	}

	/**
	 * Copies the media into the cache under tempUniqueID, then measures the file. At 15 MiB
	 * (15,728,640 bytes) or more the file is deleted and false is returned, and a source that
	 * cannot be opened also returns false. MyAddPhotoAsynTask calls this off the UI thread.
	 */
	protected final boolean getDiaryMedia(Uri uri, String tempUniqueID, String mime) {
		boolean ret = true;
		try {
			InputStream attachmentStream = getAppContext().getContentResolver().openInputStream(uri);
			if (attachmentStream != null) {
				cacheManager.putInputStream(tempUniqueID, attachmentStream, MediaData.getCacheExt(mime));
			}

			File mFile = cacheManager.getFile(getAppContext(), tempUniqueID, MediaData.getCacheExt(mime));
			if (mFile.exists()) {
				long fileSize = mFile.length();
				if (fileSize >= 15 * 1024 * 1024) {
					mFile.delete();
					ret = false;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Stores the bundled image_loading drawable in the cache under a new hash returned by
	 * putInputStream, and wraps it with the given mime. The add tasks later overwrite that hash
	 * file with the real media, so the page reference stays the same. It returns null on an I/O
	 * error.
	 */
	protected final DiaryMedia getDiaryMediaLoading(String mime) {
		DiaryMedia mDiaryMediaLoading = null;
		try {
			InputStream is = getResources().openRawResource(R.drawable.image_loading);
			if (is != null) {
				String hash = cacheManager.putInputStream(is, MediaData.getCacheExt(mime));
				mDiaryMediaLoading = new DiaryMedia(mime, hash);
			}
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDiaryMediaLoading;
	}

	/**
	 * Resolves the local cache path of the author's avatar from the account stored for the entry's
	 * creator.
	 */
	protected final String getPathAvatarCache(Context context, DiaryItem diaryItem, Diary mDiary) {
		AccountManager accManager = AccountManager.get(context);
		ImageLoader imageLoader = new ImageLoader(context, R.drawable.icon_contact);
		String imgHash = diaryItem.getCreateImagePathCache(accManager.getAccountInfo(diaryItem.getCreateBy()), mDiary);
		return imageLoader.getFileCachePath(imgHash);
	}

    /**
     * True once automatic location and weather setup is done, or is not wanted because the entry
     * was loaded from the database.
     */
    protected boolean mInitContext = false;

    /**
     * Starts the picker or capture activity for the pressed button, and onActivityResult handles
     * the result by request code. For a photo capture, the camera writes straight to the cache
     * file of mCurUID, so the result only needs to insert that uid.
     */
    protected void onAddMediaClick(int id) {
        if (id == R.id.btn_attach_photo) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            IntentUtils.startActivityForResult(BaseEditorFragment.this, intent, REQUEST_CODE_PHOTO_LIBRARY);
        } else if (id == R.id.btn_take_photo) {
            try {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mCurUID = cacheManager.genUId();
                outputFileUri = Uri.fromFile(cacheManager.getFile(getAppContext(), mCurUID, "png"));
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                IntentUtils.startActivityForResult(BaseEditorFragment.this, captureIntent, REQUEST_CODE_CAMERA);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if(id == R.id.btn_attach_video) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("video/*");
            IntentUtils.startActivityForResult(BaseEditorFragment.this, intent, REQUEST_CODE_VIDEO_CHOOSE);
        } else if (id == R.id.btn_record_video) {
            try {
                Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                // For video capture, mCurUID ends up as the hash of the cached placeholder. The
                // placeholder is inserted into the page before capture, and the camera writes the
                // mp4 into that hash's file.
                mCurUID = cacheManager.genUId();
                InputStream is = getResources().openRawResource(R.drawable.image_loading);
                if (is != null) {
                    mCurUID = cacheManager.putInputStream(is, MediaData.getCacheExt("video/mp4"));
                }
                is.close();
                outputVideoUri = Uri.fromFile(cacheManager.getFile(getAppContext(), mCurUID, "mp4"));
                DiaryMedia diaryMedia = new DiaryMedia("video/mp4", mCurUID);
                getEditor().insert(diaryMedia);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,outputVideoUri);
                // EXTRA_DURATION_LIMIT is in seconds, so recordings stop at 20 s.
                captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                IntentUtils.startActivityForResult(BaseEditorFragment.this, captureIntent, REQUEST_VIDEO_CAPTURE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if(id == R.id.btn_attach_audio) {
            IntentUtils.startActivityForResult(BaseEditorFragment.this, new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_AUDIO_CHOOSE);
        }
    }

    /**
     * Same as the btn_take_photo path, except that exceptions are not caught here.
     */
    public final void takePhoto() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mCurUID = cacheManager.genUId();
        outputFileUri = Uri.fromFile(cacheManager.getFile(getAppContext(), mCurUID, "png"));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        IntentUtils.startActivityForResult(BaseEditorFragment.this, captureIntent, REQUEST_CODE_CAMERA);
    }

    /**
     * Cache file the camera writes to; its name comes from mCurUID.
     */
    protected Uri outputFileUri;
    protected Uri outputVideoUri;

    public final void toggleLocation(View locationButton) {
        showPopupMenu(locationButton);
    }

    /**
     * Request code checked in onRequestPermissionsResult.
     */
    int REQUEST_PERMISSION = 10001;

    /**
     * When the entry has both coordinates non-zero, a LatLngBounds built from them is passed to
     * the place picker builder. If anything throws, the app's own place editor opens instead, and
     * its answer comes back under REQUEST_CODE_TAGS.
     */
    protected void startPlacePicker() {
        try {
            apk.a builder = new apk.a();
            if (mDiaryItem.getLatitude() != 0 && mDiaryItem.getLongitude() != 0) {
                LatLng latlng = new LatLng(mDiaryItem.getLatitude(), mDiaryItem.getLongitude());
                LatLngBounds bounds = new LatLngBounds.a().a(latlng).a();
                builder.a(bounds);
            }
            startActivityForResult(builder.a(getActivity()), REQUEST_CODE_PLACE_AUTOCOMPLETE);
        } catch (Throwable e) {
            e.printStackTrace();
            // Without the place picker, the app's own place editor returns the place.
            Bundle place = new Bundle();
            place.putString("EXTRA_TEXT", mDiaryItem.getLocation());
            place.putDouble("EXTRA_LAT", mDiaryItem.getLatitude());
            place.putDouble("EXTRA_LON", mDiaryItem.getLongitude());
            WrapperActivity.start(this, 5, place, REQUEST_CODE_TAGS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Retries the place picker only once fine location is granted. Otherwise a long toast
            // is shown.
            if (PermissionUtil.isPermissionGrant(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                startPlacePicker();
            } else {
                Toast.makeText(getActivity(), R.string.dont_have_permission_use_app, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Codes must stay distinct, because onActivityResult tells results apart only by these values.
     * REQUEST_CODE_TAGS also carries the fallback place editor's result.
     */
    private static final int REQUEST_CODE_PLACE_AUTOCOMPLETE = 1001;
    protected static final int REQUEST_CODE_TAGS = 1002;

    private static final int REQUEST_CODE_PHOTO_LIBRARY = 100;
    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_VIDEO_CHOOSE = 106;
    private static final int REQUEST_VIDEO_CAPTURE = 102;
    private static final int REQUEST_CODE_AUDIO_CHOOSE = 107;

    private static final int REQUEST_REPLACE = 103;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

        case REQUEST_CODE_CAMERA:
            if (resultCode == Activity.RESULT_OK) {
                mDirty = true;
                DiaryMedia mDiaryMedia = new DiaryMedia("image/*", mCurUID);
                getEditor().insert(mDiaryMedia);
            }

            break;
        case REQUEST_CODE_AUDIO_CHOOSE:
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = data.getData();
                String mime = getMimeType(resultUri);
                if (!TextUtils.isEmpty(mime)) {

                }
                mDirty = true;
            }
            break;
        // Content URIs are size-checked before copying. A size of 0 (unknown) passes the check.
        case REQUEST_CODE_VIDEO_CHOOSE:
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = data.getData();
                //Insert data in editor
                String mime = getMimeType(resultUri);
                if (!TextUtils.isEmpty(mime)) {
                    Uri uri = resultUri;
                    mDirty = true;
                    // Content videos are size-checked against 15 MiB before copying. Other schemes
                    // are copied without the check.
                    if (uri.getScheme().equals("content")) {
                        long size = getSizeVideoContentProvider(getAppContext(), uri);
                        if (size > 15 * 1024 * 1024) {
                            Toast.makeText(getAppContext(), getString(R.string.meida_size_max), Toast.LENGTH_SHORT).show();
                        } else {
                            new MyAddVideoAsynTask(getAppContext(), uri, mime).executeParalel();
                        }
                    } else {
                        new MyAddVideoAsynTask(getAppContext(), uri, mime).executeParalel();
                    }
                }
            }
            break;
        case REQUEST_VIDEO_CAPTURE:
            if (resultCode == Activity.RESULT_OK) {
                mDirty = true;
                String mime = "image/*";
                String poster = cacheManager.putInputStream(getResources().openRawResource(R.drawable.image_loading), MediaData.getCacheExt(mime));
                Bitmap bmPoster = BitmapUtil.getFirstFrameVideo(getAppContext(), outputVideoUri);

                if (bmPoster != null) {
                    try {
                        cacheManager.putInputStream(poster, BitmapUtil.bitmapToInputStream(bmPoster), MediaData.getCacheExt(mime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                poster = String.format("%s//%s?m=%s", "dimg:", poster, "image/png");
                updatePoster(mCurUID, poster);
                mCurUID = "";
            } else {
                cacheManager.getFile(getAppContext(), mCurUID, MediaData.getCacheExt("video/*")).delete();
                getEditor().remove(mCurUID);
                mCurUID = "";
            }
            break;
        // The copy runs in MyAddPhotoAsynTask, which shows a placeholder first.
        case REQUEST_CODE_PHOTO_LIBRARY:
            if (resultCode == Activity.RESULT_OK) {
                //Insert data in editor
                String mime = getMimeType(data.getData());
                if (!TextUtils.isEmpty(mime)) {
                    new MyAddPhotoAsynTask(getAppContext(), mime, data.getData()).executeParalel();
                }
                mDirty = true;
            }
            break;
        // Applies edits from the media screen. Each deleted item leaves the page and the asset
        // list, together with its video poster, whose URL host is the poster hash. The old and new
        // lists pair up by index, so old[0]=h1 with new[0]=h2 replaces h1 by h2 in the assets and
        // the page.
        case REQUEST_REPLACE:
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle replaceBundle = data.getExtras();
                if (replaceBundle != null) {

                    try {
                        ArrayList<MediaData> mAdditionDeleteArray = replaceBundle
                                .getParcelableArrayList("_EXTRA_ARRAY_MEDIADATA_DELETE");
                        ArrayList<MediaData> mAdditionArrayOldMeidaData = replaceBundle
                                .getParcelableArrayList("_EXTRA_ARRAY_MEDIADATA_OLDUID");
                        ArrayList<MediaData> mAdditionArrayNewMeidaData = replaceBundle
                                .getParcelableArrayList("_EXTRA_ARRAY_MEDIADATA_NEWUID");
                        if (!mAdditionDeleteArray.isEmpty()) {
                            for (MediaData mediMediaData : mAdditionDeleteArray) {
                                getEditor().remove(mediMediaData.mHash);
                                mDiaryItem.getAssetLists().remove(new DiaryMedia(mediMediaData.mMimetype, mediMediaData.mHash));
                                if (mediMediaData.isVideo()) {
                                    String posterHash = mediMediaData.mPosterHash;
                                    if (!TextUtils.isEmpty(posterHash)) {
                                        Uri poster = Uri.parse(posterHash);
                                        String host = poster.getHost();
                                        mDiaryItem.getAssetLists().remove(new DiaryMedia("image/png", host));
                                    }
                                }
                            }
                        }
                        mDirty = true;
                        if (!mAdditionArrayOldMeidaData.isEmpty() && !mAdditionArrayNewMeidaData.isEmpty()) {
                            for (int i = 0; i < mAdditionArrayOldMeidaData.size(); i++) {
                                String oldUid = mAdditionArrayOldMeidaData.get(i).mHash;
                                String oldMime = mAdditionArrayOldMeidaData.get(i).mMimetype;
                                DiaryMedia oldDiaryMedia = new DiaryMedia(oldMime, oldUid);
                                mDiaryItem.getAssetLists().remove(oldDiaryMedia);
                                StorageUtil.deleteFile(oldDiaryMedia.getCacheFile(getAppContext()));
                                // Only stored entries (id 0 or more) have media rows to delete.
                                if (mDiaryItem.getId() >= 0) {
                                    mDbHelper.deleteMediaData(oldUid, mDiaryItem.getId());
                                }
                                DiaryMedia newDiaryMedia = new DiaryMedia(mAdditionArrayNewMeidaData.get(i).mMimetype,
                                        mAdditionArrayNewMeidaData.get(i).mHash);
                                mDiaryItem.getAssetLists().add(newDiaryMedia);
                                getEditor().replace(oldUid, mAdditionArrayNewMeidaData.get(i).mHash);
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while applying the edits is reported through FabricHelper.
                        FabricHelper.report(this, "return media error", e);
                    }
                }
            }
            break;
        case REQUEST_CODE_PLACE_AUTOCOMPLETE:
            // When the place picker returns a place, the entry takes its text. If coordinates are
            // present, the entry also takes them and weather is queried for them.
            if (resultCode == Activity.RESULT_OK) {
                d place = apk.a(data, getActivity());
                if (place != null) {
                    mDirty = true;
                    mDiaryItem.setLocation("" + place.a());
                    LatLng latlng = place.b();
                    if (latlng != null) {
                        mDiaryItem.setLatitude(latlng.a);
                        mDiaryItem.setLongitude(latlng.b);
                        setLocationAndWeather(latlng.a, latlng.b);
                    }
                    updateLocation();
                }
            }
            break;
        // Result of the fallback place editor. Missing extras default to "" and 0/0, which means
        // no location.
        case REQUEST_CODE_TAGS:
            if (resultCode == Activity.RESULT_OK) {
                String location = data.getExtras().getString("EXTRA_TEXT", "");
                double lat = data.getExtras().getDouble("EXTRA_LAT", 0);
                double lon = data.getExtras().getDouble("EXTRA_LON", 0);
                mDiaryItem.setLocation(location);
                mDiaryItem.setLongitude(lon);
                mDiaryItem.setLatitude(lat);
                mDirty = true;
                updateLocation();
            }
            break;
        }
    }

	/**
	 * Passed true while the entry is in edit mode.
	 */
	protected abstract void setContentEditable(boolean mode);



    /**
     * Receives true while editing, from enableEditMode.
     */
    protected abstract void updateHeadBarView(boolean showAll);

    protected abstract void updateKeyboardMode(MODE mode);

    /**
     * Applies mode to the views and the keyboard. It then saves when mode is an edit mode or
     * canSave is set, with autoSave on so that the result keeps the editor open.
     */
    protected void updateEditMode() {
        enableEditMode();
        updateKeyboardMode(mode);
        if (mode != MODE.OFF || canSave) {
            canSave = false;
            autoSave = true;
            onSave();
        }
    }

	/**
	 * Home saves and finishes, unless autoSave or shareAction is set when the result arrives. The
	 * edit toggle sets canSave, so switching edit mode off also triggers a save.
	 */
	protected final void onMoreClick(int itemId) {
		if (itemId == android.R.id.home) {
			onSave();
		} else if (itemId == R.id.action_discard) {
			onFinish();
            Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "discard");
		} else if (itemId == R.id.action_print) {
			onPrint();
            Analytics.sendEvent(getActivity().getApplication(), "editor", "set", "print");
		} else if (itemId == android.R.id.home) {
            Logging.e("click on HOME");
			onSave();
		} else if (itemId == R.id.action_edit) {
            // TITLE or CONTENT goes to OFF. Any other mode goes to mLastEditableMode, which is
            // TITLE by default.
            mode = (mode == MODE.TITLE || mode == MODE.CONTENT) ? MODE.OFF : mLastEditableMode;
            canSave = true;
            mDirty = true;
            Logging.e("On edit: %s", mode);
            updateEditMode();
		} else if (itemId == R.id.action_change_time_create) {
			onChangeCreatedDate();
		}
	}

    /**
     * The dialog starts at the entry's current creation time.
     */
    protected final void onChangeCreatedDate() {
        new DialogPickTime(getActivity(), new DialogPickTime.CallBack() {
            @Override
            public void callBackOk(long timeMills) {
                mDiaryItem.setTimeCreated(timeMills);
                // The new date must be written, and the editor stays open.
                mDirty = true;
                autoSave = true;
                onSave();
            }
        }, mDiaryItem.getTimeCreated()).show();
    }

    /**
     * Calls e() on mGoogleApiClient at every start once it has been built, the same call
     * initContextIfNeed makes after building it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.e();
        }
    }

    @Override
    public void onDestroy() {
        // Calls g() on the client before the fragment goes away.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.g();
        }
        // The receiver was registered on the application context in initReceivers, so it must be
        // unregistered from that same context.
        if (mBroadCastReceiver!=null) {
            getAppContext().unregisterReceiver(mBroadCastReceiver);
        }
        super.onDestroy();
    }

    protected final void onFinish() {
		getEditorActivity().finish();
	}

    /**
     * Only asks the page to finish editing. Nothing is written until onFinishEditing runs with the
     * page's content.
     */
    protected final void onSave() {
		getEditor().loadUrl("javascript:finishDiaryEditing()");
	}

    public final void onBackPressed() {
        onSave();
    }

    /**
     * Leaves edit mode and sets canSave, so updateEditMode still saves even though mode is now
     * OFF.
     */
    public void onFinishEditing() {
        mode = MODE.OFF;
        canSave = true;
        updateEditMode();
    }

    /*
     * Update local database
     */
    protected final void onFinishEditing(
            final String content_visible,
            final String content,
            final String original_content,
            final ArrayList<MediaData> listlocmedia,
            boolean contentChanged,
            Throwable e) {
        // saveSuccess turns true only when the database insert or update runs, and it decides
        // between RESULT_OK and RESULT_CANCELED.
        boolean saveSuccess = false;
        // With no title, text or media nothing is written, and the result stays RESULT_CANCELED.
        if (isValidData(content_visible, content, original_content, listlocmedia)) {
            // insert data
            boolean isSet = false;
            boolean containsPhoto = false;
            // Each video's poster is added as an "image/png" asset before the video itself. The
            // entry poster is the first media for which isImg() holds, and posters are checked
            // ahead of their video. Assets are added when missing, or always while mDiaryId is -1.
            for (MediaData mediaData : listlocmedia) {
                if (mediaData.isVideo()) {
                    String posterHash = mediaData.mPosterHash;
                    if (!TextUtils.isEmpty(posterHash)) {
                        Uri poster = Uri.parse(posterHash);
                        String host = poster.getHost();
                        DiaryMedia diaryMedia = new DiaryMedia("image/png", host);
                        if (!mDiaryItem.getAssetLists().contains(diaryMedia)
                                || mDiaryId == -1) {
                            mDiaryItem.getAssetLists().add(diaryMedia);
                        }
                        if (!isSet && diaryMedia.isImg()) {
                            mDiaryItem.setPoster(diaryMedia.mHash);
                            isSet = true;
                        }
                        if (diaryMedia.isImg()) {
                            containsPhoto = true;
                        }

                    }
                }
                DiaryMedia diaryMedia = new DiaryMedia(mediaData.mMimetype, mediaData.mHash);
                if (!mDiaryItem.getAssetLists().contains(diaryMedia)
                        || mDiaryId == -1) {
                    mDiaryItem.getAssetLists().add(diaryMedia);
                }
                if (!isSet && diaryMedia.isImg()) {
                    mDiaryItem.setPoster(diaryMedia.mHash);
                    isSet = true;
                }

                if (diaryMedia.isImg()) {
                    containsPhoto = true;
                }
            }
            // With no media, or no media for which isImg() holds, the poster is cleared.
            if (listlocmedia.isEmpty() || !containsPhoto) {
                mDiaryItem.setPoster("");
            }
            String newTitle = content_visible;
            // Any difference between the trimmed title (with "&nbsp;" removed) and the stored
            // title counts as a content change. So does clearing a title that was set.
            if (!TextUtils.isEmpty(content_visible)) {
                // Trims before removing "&nbsp;", so " Hi&nbsp; " becomes "Hi", but "Hi &nbsp;"
                // becomes "Hi " with the inner space kept.
                newTitle = content_visible.trim();
                newTitle = newTitle.replace("&nbsp;", "");
                if (!newTitle.equals(mDiaryItem.getTitle())) {
                    contentChanged = true;
                }
            } else if (TextUtils.isEmpty(content_visible)
                    && !TextUtils.isEmpty(mDiaryItem.getTitle())) {
                contentChanged = true;
            }
            // The summary is the trimmed original text, cut to its first 498 characters once it
            // reaches 500. A 600-character text keeps 498, and a 499-character text is kept whole.
            String contentVisible = original_content;
            if (!TextUtils.isEmpty(original_content)) {
                contentVisible = original_content.trim();
                if (contentVisible.length() >= 500) {
                    contentVisible = contentVisible.substring(0, 498);
                }
            }
            mDiaryItem.setTitle(newTitle);
            mDiaryItem.setContent(content);
            mDiaryItem.setContent_visible(contentVisible);
            mDiaryItem.setTimeEdit(System.currentTimeMillis());
            Logging.e("html", content + "");
            // Entries that already have a server id are flagged for sync on every save that gets
            // this far.
            if (mDiaryItem.getServerId() > 0) {
                mDiaryItem.setNeedSync(1);
            }


            // sync database
            if (mDiaryItem.getId() < 0) {
                if (mConf.isLogin()) {
                    // Save additional user infomation
                    mDiaryItem.setCreateBy(mConf.getAccountId());
                    mDiaryItem.setCreateName(mConf.getNameAccount());
                    mDiaryItem.setCreateImagePath(mConf.getPathAvatarOnWeb());
                }


                mDiaryItem.setId(mDbHelper.insertDiaryItem(mDiaryItem, mDiaryId));
                saveSuccess = true;
            } else {
                if (contentChanged) {
                    mDbHelper.updateDiaryItem(mDiaryItem);
                    saveSuccess = true;
                }
            }
        }
        // The result always carries the entry id, which stays negative for a new entry that was
        // not saved.
        Intent it = new Intent();
        it.putExtra("EXTRA_DIARY_ITEM_ID", mDiaryItem.getId());
        getEditorActivity().setResult(saveSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED, it);
        // Three outcomes. A share save counts doneSignal down and keeps the editor open. An
        // autosave clears its flag and reports the edit. Any other save reports the edit and
        // closes the activity.
        if (shareAction) {
            doneSignal.countDown();
        } else if (autoSave) {
            autoSave = false;
            ((EditorActivity) getActivity()).setEdited(mDiaryItem.getId());
        } else {
            ((EditorActivity) getActivity()).setEdited(mDiaryItem.getId());
            onFinish();
        }
        // Reset so the next save goes back to the normal path.
        shareAction = false;
    }

    /**
     * The job name is the app name followed by the entry title. From API 21 the editor's adapter
     * is created with that job name, and before that without it. Failures are reported, and a
     * toast is shown if the fragment is still attached.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final void onPrint() {
        try {

            PrintManager printManager = (PrintManager) getEditorActivity().getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + mDiaryItem.getTitle();
            PrintDocumentAdapter mPrintDocumentAdapter;

            if (DiaryApplication.API21) {
                mPrintDocumentAdapter = getEditor().createPrintDocumentAdapter(jobName);
            } else {
                mPrintDocumentAdapter = getEditor().createPrintDocumentAdapter();
            }
            printManager.print(jobName, mPrintDocumentAdapter, new PrintAttributes.Builder().build());
        } catch (Throwable t) {
            FabricHelper.report(this, "print error", t);
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Times under 60 s ago, including future times, give the "just write" string, with a literal
     * fallback if the resource lookup throws. Under a week gives a relative span such as "3 days
     * ago". Anything older gives an abbreviated relative date and time at day resolution.
     */
    protected final CharSequence formatDateTime(long time) {
        long now = System.currentTimeMillis();
        if (now - time < 60 * 1000) {
            try {
                return getString(R.string.just_write);
            } catch (Throwable th) {
                return "Just write";
            }
        } else {
            if (now - time < DateUtils.WEEK_IN_MILLIS) {
                return DateUtils.getRelativeTimeSpanString(time);
            } else {
                return DateUtils.getRelativeDateTimeString(getAppContext(), time,
                        DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
            }
        }
    }

    protected abstract void updateMoods();
    protected abstract void updateLocation();
    protected abstract void updateWeather();

    /**
     * Refreshes all three context views in this order: mood, weather, location.
     */
    protected final void updateContext() {
        updateMoods();
        updateWeather();
        updateLocation();
    }

    /**
     * content URIs ask the ContentResolver. file URIs map the lowercased extension, so "clip.MP4"
     * looks up "mp4". Any other scheme returns null, and callers skip null or empty types.
     */
    public final String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * The paste-cleaning preference defaults to off.
     */
    protected final void setEditorOption() {
        boolean cleanOnPaste = PrefUtils.getBoolean(getAppContext(), R.string.key_clean_on_paste, false);
        getEditor().setCleanOnPaste(cleanOnPaste);

    }

    /**
     * Adds one picked image. onPreExecute caches and inserts a placeholder and keeps its hash, and
     * doInBackground copies the real image over that same hash file. Success reloads the element
     * in the page. Failure, whether from size or an unreadable source, deletes the file, removes
     * the placeholder and shows the size-limit toast.
     */
    protected class MyAddPhotoAsynTask extends AsyncTaskCompat<Void, Void, Boolean> {
        private String mMime;
        private Context mContext;
        private String mUid;
        private Uri mUri;

        public MyAddPhotoAsynTask(Context context, String mime, Uri uri) {

            mMime = mime;
            mUri = uri;
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return getDiaryMedia(mUri, mUid, mMime);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPreExecute() {
            // mUid comes from the placeholder here, so it is set before doInBackground reads it.
            DiaryMedia diaryMediaLoading = getDiaryMediaLoading(mMime);
            mUid = diaryMediaLoading.mHash;
            getEditor().insert(diaryMediaLoading);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                reloadImg(mUid);
            } else {
                StorageUtil.deleteFile(new DiaryMedia(mMime, mUid).getCacheFile(mContext));
                getEditor().remove(mUid);
                Toast.makeText(mContext, mContext.getString(R.string.meida_size_max), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds one picked video. The constructor caches a placeholder poster on the calling thread,
     * and onPreExecute inserts a placeholder for the video. The background step then overwrites
     * the poster with the first frame, publishes the poster URL and copies the video over its
     * placeholder hash. No size check is made here, because callers check it first.
     */
    protected class MyAddVideoAsynTask extends AsyncTaskCompat<Void, String, Void> {
        private Context mContext;
        private String mMime;
        private String mUidVideo;
        private String mUidPoster;
        private Uri mUri;

        public MyAddVideoAsynTask(Context context, Uri uri, String mime) {
            mContext = context;
            mUri = uri;
            mMime = mime;
            mUidPoster = cacheManager.putInputStream(mContext.getResources()
                    .openRawResource(R.drawable.image_loading),
                    MediaData.getCacheExt("image/*"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap bitmap = BitmapUtil.getFirstFrameVideo(getAppContext(), mUri);
            if (bitmap != null) {
                try {
                    cacheManager.putInputStream(mUidPoster, BitmapUtil.bitmapToInputStream(bitmap), MediaData.getCacheExt("image/*"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String poster = String.format("%s//%s?m=%s", "dimg:", mUidPoster, "image/png");
            publishProgress(poster);
            getVideoMedia(mUri, mUidVideo, mMime);
            return null;
        }

        @Override
        protected void onPreExecute() {
            DiaryMedia diaryMediaLoading = getDiaryMediaLoading(mMime);
            mUidVideo = diaryMediaLoading.mHash;
            getEditor().insert(diaryMediaLoading);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updatePoster(mUidVideo, values[0]);
        }
    }

    class DiaryYahooWeatherListener implements YahooWeatherExceptionListener, YahooWeatherInfoListener {
        @Override
        public void onFailConnection(Exception e) {
        }

        @Override
        public void onFailParsing(Exception e) {
        }

        /**
         * Stores the weather code and the Celsius temperature. The weather label keeps the entry's
         * own location when it has one, and otherwise uses the weather's "City, Country" text,
         * such as "Paris, France".
         */
        @Override
        public void gotWeatherInfo(WeatherInfo weatherInfo) {
            if (weatherInfo != null) {
                mDiaryItem.setWeatherWithForeCast(weatherInfo.getCurrentCode());
                mDiaryItem.setTemperature(weatherInfo.getCurrentTempC());
                String name = weatherInfo.getLocationCountry();
                String province = weatherInfo.getLocationCity();
                String address = createTextLocation(name, province);
                mTextWeatherLocation = mDiaryItem.getLocation();
                if (!TextUtils.isEmpty(address) && TextUtils.isEmpty(mTextWeatherLocation)) {
                    mTextWeatherLocation = address;
                }
                updateWeather();
            } else {
                Log.e("dont weather", "load location");
            }
        }
    }

    /**
     * Puts province first: both parts give "province, name", one part gives that part, and neither
     * gives "".
     */
    public final String createTextLocation(String name, String province) {
        String address = "";
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(province)) {
            address = province + ", " + name;
        } else if (TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(province)) {
                address = province;
            }
        } else if (!TextUtils.isEmpty(name)) {
            address = name;
        }
        return address;
    }

    /**
     * Location text chosen in gotWeatherInfo: the entry's location, or the weather service's place
     * when the entry has none.
     */
    public String mTextWeatherLocation;
    protected DiaryYahooWeatherListener mYahooWeatherListener;
    protected DiaryConnectionCallbacks mDiaryConnectionCallbacks;

    /**
     * Writes the coordinates first. The weather query runs only once initContextIfNeed has created
     * the client, and its answer arrives in gotWeatherInfo.
     */
    protected final void setLocationAndWeather(double latitude, double longitude) {
        mDiaryItem.setLatitude(latitude);
        mDiaryItem.setLongitude(longitude);
        if (mYahooWeather != null) {
            mYahooWeather.queryYahooWeatherByLatLon(getAppContext(),
                    String.valueOf(latitude),
                    String.valueOf(longitude),
                    mYahooWeatherListener);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // isVisible mirrors menu visibility and gates setSlidable and the share intent setup.
        this.isVisible = menuVisible;
    }

    /**
     * Rebuilds the share intent from the current entry. It does nothing before the toolbar or the
     * entry exists.
     */
    protected final void setShareActionIntent() {
        if (mShareActionProvider != null && mDiaryItem != null) {
            mShareActionProvider.setShareIntent(mDiaryItem
                    .genShareIntent(getActivity()));
        }
    }

    public abstract void onMoodPicked(int mDiaryEmotionResId);
    public abstract void onTagsPicked(ArrayList<Tags> array);
    public abstract void onTagsChange(Tags tag);
    public abstract void onWeatherPicked(int mDiaryWeatherResId);

    /**
     * The view's tag is the editor command, so every toolbar button needs a non-null tag. The same
     * string is sent as the analytics label.
     */
    public final void onToolbarClick(View v) {
        String tag = v.getTag().toString();
        getEditor().execToolbarCmd(tag);
        Analytics.sendEvent(getActivity().getApplication(), "editor", "set", tag);
    }

    public Context getAppContext() {
        return mAppContext;
    }

    protected void updateCreatedTime() {
    }

    public final void updatePoster(String uid, String path) {
        getEditor().loadUrl(String.format("javascript:updatePoster('%s', '%s')", escapeJsString(uid), escapeJsString(path)));
    }

    /**
     * Registers on the application context, which onDestroy must match. The receiver reloads the
     * page element for the uid carried in _EXTRA_UID. When the argument _key_action equals 99 the
     * camera opens at once. The default of 98 does nothing.
     */
    protected final void initReceivers() {
        mBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER".equals(action)) {
                    // MediaDownloader forwards the uid of the downloaded media as "_EXTRA_UID".
                    String key = intent.getStringExtra("_EXTRA_UID");
                    if (!TextUtils.isEmpty(key)) {
                        getEditor().loadUrl(String.format("javascript:reloadImg('%s')", escapeJsString(key)));
                    }
                }
            }
        };
        getAppContext().registerReceiver(mBroadCastReceiver, new IntentFilter("_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER"));

        if (getArguments().getInt("_key_action", 98) == 99) {
            onAddMediaClick(R.id.btn_take_photo);
        }
    }

    protected BroadcastReceiver mBroadCastReceiver;

    /**
     * A mime type containing "image" (for example "image/gif") goes through the photo task. A type
     * containing "video" gets the same 15 MiB content check as a picked video. Other types are
     * ignored.
     */
    public final void onPhotoKeyboardSendUri(Uri uri) {
        String mimetype = getMimeType(uri);
        if (!TextUtils.isEmpty(mimetype)) {
            if (mimetype.contains("image")) {
                new MyAddPhotoAsynTask(getAppContext(), mimetype, uri).executeParalel();
            } else if (mimetype.contains("video")) {
                if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    long size = getSizeVideoContentProvider(getAppContext(), uri);
                    if (size > 15 * 1024 * 1024) {
                        Toast.makeText(getAppContext(), getString(R.string.meida_size_max), Toast.LENGTH_SHORT).show();
                    } else {
                        new MyAddVideoAsynTask(getAppContext(), uri, mimetype).executeParalel();
                    }
                } else {
                    new MyAddVideoAsynTask(getAppContext(), uri, mimetype).executeParalel();
                }
            }
        }
    }


    public abstract void showSoftKeyboard(MODE mDiaryItemContent);
    public abstract void hideSoftKeyboard();


    /**
     * Mode restored when the edit toggle turns editing back on.
     */
    protected MODE mLastEditableMode = MODE.TITLE;
    protected boolean mEditorFocus = false;

    /**
     * A latch of one count, released by the save result when shareAction is set.
     */
    protected CountDownLatch doneSignal = new CountDownLatch(1);
}
