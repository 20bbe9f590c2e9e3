/*
 * Shows the places of a diary's entries on a map and lists the entries under a tapped marker or
 * cluster in a sliding panel. onCreateView builds the views and then the map view. Once the map is
 * ready, initMap wires the cluster manager and click handlers, and addAllMarker loads the diary on
 * a background task, adds one cluster item per located entry and fits the map to the first ten. A
 * marker or cluster tap sends its item ids to runAsynTaskShowDetail, which filters
 * mArrayAllDiaryItem into the selection list, shows the panel and may insert an ad row. Tapping a
 * listed entry while the panel is expanded collapses it, the collapse callback opens the editor,
 * and a saved edit reloads the markers and re-applies the last selection.
 */
package com.mivavan.diary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.RotateDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.fragment.BaseFragment;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.gmap.clustering.Cluster;
import com.mivavan.diary.gmap.clustering.ClusterItem;
import com.mivavan.diary.gmap.clustering.ClusterManager;
import com.mivavan.diary.gmap.clustering.ui.IconGenerator;
import com.mivavan.diary.gmap.clustering.view.DefaultClusterRenderer;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.SystemBarTintManager;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.view.Recycler.ObservableRecyclerView;
import com.mivavan.diary.view.SlidingUpPanelLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.i;
import com.google.android.gms.maps.j;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Random;

public class AtlasFragment extends BaseFragment {

    /**
     * Stores the diary id under the same string that EXTRA_DIARY_ITEM_ATLAS_ACTIVITY holds.
     * addAllMarker reads it back with -1 as the default, so the two strings must stay equal.
     */
    public static AtlasFragment getInstance(long id) {
        AtlasFragment instance = new AtlasFragment();
        Bundle mArg = new Bundle();
        mArg.putLong("_extra_diary_id_atlas_activity", id);
        instance.setArguments(mArg);
        return instance;
    }

    /**
     * Map cluster item backed by a diary item.
     */
    class DiaryClusterItem implements ClusterItem {

        /**
         * The wrapped entry. Its id and coordinates feed the cluster manager and the detail
         * lookup.
         */
        private DiaryItem mItem;

        public DiaryClusterItem(DiaryItem item) {
            mItem = item;
        }

        /**
         * Decodes the entry's poster at reduced size. A bounds-only pass reads the dimensions,
         * then inSampleSize doubles while both sides would still be at least mDimension after
         * halving. Example: a 1000x800 photo with mDimension 100 steps through 1, 2, 4 and 8, then
         * stops because 1000/16 is 62, so it decodes at 8, about 125x100. Returns null when there
         * is no poster path or decoding throws.
         */
        public Bitmap getBitmapTimeLine() {
            String pathPhoto = EditorHelper.getTimelinePosterPath(context, mDiary.getId(), mItem.getPoster());
            try {
                if (pathPhoto != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(pathPhoto, options);
                    int sample = 1;
                    // With mDimension at 0 or below, the loop is skipped and the photo decodes at
                    // full size.
                    while (mDimension > 0 && options.outWidth / (sample * 2) >= mDimension
                            && options.outHeight / (sample * 2) >= mDimension) {
                        sample *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sample;
                    return BitmapFactory.decodeFile(pathPhoto, options);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        public long getItemId() {
            return mItem.getId();
        }

        /**
         * Coordinates are used as stored. Callers only add items whose latitude and longitude are
         * both nonzero.
         */
        @Override
        public LatLng getPosition() {
            return new LatLng(mItem.getLatitude(), mItem.getLongitude());
        }

    }

    /**
     * Draws diary poster photos inside markers (using IconGenerator).
     */
    class DiaryRender extends DefaultClusterRenderer<DiaryClusterItem> {

        /**
         * One generator and one image view serve every marker, so each icon must be made right
         * after its bitmap is set on the view.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity()
                .getApplicationContext());

        private final ImageView mImageView;

        /**
         * Sizes the image view to an mDimension square with center crop, so posters fill the icon.
         * It needs mMap and mClusterManager already set, as initMap does before building it.
         */
        public DiaryRender(Bundle map) {
            super(getActivity(), mMap, mClusterManager);
            mImageView = new ImageView(getActivity().getApplicationContext());
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageView.setPadding(0, 0, 0, 0);
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(DiaryClusterItem item, MarkerOptions markerOptions) {
            Bitmap bitmap = ThemeUtil.getDefaultMarkerBitMap(context);
            Bitmap bitmapTimeLine = item.getBitmapTimeLine();
            if (bitmapTimeLine != null) {
                mImageView.setImageBitmap(bitmapTimeLine);
                Bitmap icon = mIconGenerator.makeIcon();
                bitmap = icon;
            }
            markerOptions.a(com.google.android.gms.maps.model.b.a(bitmap));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Groups of four or more draw as one cluster. Three or fewer show as separate markers.
            return cluster.getSize() > 3;
        }
    }

    /**
     * Holder that wraps an inflated ad layout so addAd can insert it into the adapter.
     */
    class AdsHolder extends RecyclerView.ViewHolder {

        public AdsHolder(View itemView) {
            super(itemView);
        }
    }

    private static final int EDIT_REQUEST_CODE = 111;
    private static final String EXTRA_DIARY_ITEM_ATLAS_ACTIVITY = "_extra_diary_id_atlas_activity";
    /**
     * The diary last loaded, set by addAllMarker on the UI thread or by loadData. Its id selects
     * the poster path for markers.
     */
    Diary mDiary;
    /**
     * Item ids from the latest marker or cluster tap. addAllMarker(false) replays them to rebuild
     * the panel after a reload.
     */
    Long[] mCurrentParams;

    Context context;
    DiaryAdapter mDiaryAtlasAdapter;
    SlidingUpPanelLayout mPanelView;
    TextView mPaneHeader;
    c mMap;

    /**
     * Bounds builder recreated by each addAllMarker run and filled with up to ten located entries.
     */
    LatLngBounds.a mBuilderCamera;
    ClusterManager<DiaryClusterItem> mClusterManager;
    DbHelper mDbHelper;
    private ObservableRecyclerView mListDiary;
    /**
     * Entries shown in the panel. The list is given to the adapter at creation and refilled by
     * runAsynTaskShowDetail.
     */
    ArrayList<DiaryItem> mArraySelectDiaryItem;
    /**
     * Every entry of the loaded diary, located or not. The detail task searches it by id.
     */
    ArrayList<DiaryItem> mArrayAllDiaryItem;
    RotateDrawable mExpandIndicator;
    private MapView mapView;
    private Config mConf;
    /**
     * Pixel size of a marker photo, read from resources in onCreateView. It sets both the image
     * view size and the decode target.
     */
    private int mDimension;
    /**
     * Entry tapped in the expanded panel, waiting for the collapse callback to open it in the
     * editor.
     */
    protected DiaryItem mSelectedItem = null;

    /**
     * Adds at most one ad row to the panel list, in place of an earlier selection's. It adds none
     * when the adapter is missing, the user is premium, or fewer than 4 real items are listed.
     */
    final void addAd() {
        if (mDiaryAtlasAdapter == null) {
            return;
        }
        mDiaryAtlasAdapter.removeAds();

        boolean isPremium = IapUtil.isPremium(getActivity());
        if (isPremium) {
            return;
        }

        // Counts only diary entries, so the ad row removed above does not change the size.
        int size = mDiaryAtlasAdapter.getCountReal();

        if (size < 4) {
            return;
        }

        Random rand = new Random();
        int rad;
        // The ad goes at a random index from 3 up to size-1, capped at 7. Example: 5 items give
        // nextInt(2)+3, so index 3 or 4; 12 items give nextInt(5)+3, so index 3 to 7.
        if (size < 8) {
            rad = rand.nextInt(size - 3) + 3;
        } else {
            rad = rand.nextInt(8 - 3) + 3;

        }
        mDiaryAtlasAdapter.addIemAds(new AdsHolder(getAdView(getLayoutIdAds())), rad);

    }

    /**
     * Reloads every marker for the diary id in the arguments; with no id (-1) it only centres on
     * the device location. valueStatePanel true hides the panel afterwards, as on the first map
     * load. False re-runs the last detail query, as after an edit, so the panel shows the reloaded
     * copies of the same entries.
     */
    final void addAllMarker(final boolean valueStatePanel) {
        long currentDiaryId = getArguments().getLong(EXTRA_DIARY_ITEM_ATLAS_ACTIVITY, -1);

        if (currentDiaryId == -1) {
            zoomToCurrentLocation();
        } else {
            new AsyncTask<Long, Void, ArrayList<DiaryItem>>() {

                private Diary mLoadedDiary;

                @Override
                protected ArrayList<DiaryItem> doInBackground(Long... params) {
                    // Runs off the UI thread and loads into locals. mDiary and mArrayAllDiaryItem
                    // are assigned on the UI thread in onPostExecute.
                    mLoadedDiary = mDbHelper.getDiaryById(params[0], true);
                    ArrayList<DiaryItem> items = mLoadedDiary.getArrayListDiaryItem();

                    int size = items.size();
                    // Only the first ten entries shape the camera bounds. An entry with a zero
                    // latitude or longitude counts as having no location.
                    int limit = (size < 10) ? size : 10;

                    for (int i = 0; i < limit; i++) {
                        DiaryItem item = items.get(i);
                        if (item.getLatitude() != 0 && item.getLongitude() != 0) {
                            mBuilderCamera
                                    .a(new LatLng(item.getLatitude(), item
                                            .getLongitude()));
                        }
                    }

                    return items;
                }

                @Override
                protected void onPostExecute(ArrayList<DiaryItem> result) {
                    mDiary = mLoadedDiary;
                    mArrayAllDiaryItem = result;
                    // Every located entry gets a marker, not just the ten in the bounds. An empty
                    // diary falls back to the device location.
                    if (!result.isEmpty()) {

                        for (DiaryItem item : result) {
                            if (item.getLatitude() != 0 && item.getLongitude() != 0) {
                                mClusterManager.addItem(new DiaryClusterItem(item));
                            }
                        }
                        mClusterManager.cluster();
                        Log.e("Done", "Done");
                        if (mBuilderCamera != null) {
                            try {
                                // Hands the built bounds and a padding of 150 to the map; any
                                // throw is printed and ignored.
                                mMap.b(b.a(
                                        mBuilderCamera.a(), 150));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        zoomToCurrentLocation();
                    }

                    if (valueStatePanel) {
                        hidePane();
                    } else {

                        if (mCurrentParams != null && mCurrentParams.length > 0) {
                            runAsynTaskShowDetail(mCurrentParams);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before loading. It clears the previous entries, starts
                    // a fresh bounds builder and removes old markers, so a reload does not
                    // duplicate them.
                    mArrayAllDiaryItem.clear();
                    mBuilderCamera = new LatLngBounds.a();
                    if (mClusterManager != null) {
                        mClusterManager.clearItems();
                    }
                }

            }.execute(currentDiaryId);
        }
    }

    private View getAdView(int layout) {
        // Inflates the ad row without a parent, finds its AdView and passes it a request built
        // from a new builder with no options set. The layout from getLayoutIdAds must contain an
        // AdView with id adView.
        View adsView = LayoutInflater.from(context).inflate(layout, null, false);
        AdView view = (AdView) adsView.findViewById(R.id.adView);
        com.google.android.gms.ads.c.a adsRequestBuilder = new com.google.android.gms.ads.c.a();

        com.google.android.gms.ads.c adsRequest = adsRequestBuilder.a();
        view.a(adsRequest);

        return adsView;
    }

    public int getLayoutIdAds() {
        return R.layout.item_admob;
    }

    MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    final void hidePane() {
        mPanelView.hidePane();
    }

    /**
     * Restores the map view from the bundle that onSaveInstanceState wrote and passes the activity
     * to i.a, printing any throw. It then waits for the map callback. mMap, the cluster manager
     * and the markers are only set up there, so nothing before that callback may use mMap.
     */
    private void initGMap(View v, Bundle savedInstanceState) {

        mapView = (MapView) v.findViewById(R.id.mapview);

        final Bundle mapViewSaveState = savedInstanceState != null
                ? savedInstanceState.getBundle("saved_state_map_view_bundle") : null;

        mapView.a(mapViewSaveState);

        try {

            i.a(getActivity());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        mapView.a(new j() {

            @Override
            public void onMapReady(c googleMap) {
                // The first marker load happens here with valueStatePanel true, so the panel
                // starts hidden.
                mMap = googleMap;
                initMap(mMap, mapViewSaveState);
                addAllMarker(true);
            }
        });
    }

    private void initListView() {

        // init list diary, diary one item per
        mDiaryAtlasAdapter = new DiaryAdapter(context, getMainActivity().getSelectedDiary(), mArraySelectDiaryItem);

        mDiaryAtlasAdapter.setCallback(new DiaryAdapter.Callback() {

            @Override
            public void onloadMore() {

            }

            @Override
            public void onItemLongClick(DiaryItem item) {

            }

            // Taps only act while the panel is expanded: the entry is remembered and the panel
            // collapsed, and onPanelCollapsed then opens the editor for it. Taps on a collapsed
            // panel do nothing.
            @Override
            public void onItemClick(View item, DiaryItem diaryItem) {
                if(mPanelView.isExpanded()) {
                    mPanelView.collapsePane();
                    mSelectedItem = diaryItem;
                }

            }
        });

        mDiaryAtlasAdapter.notifyDataSetChanged();
        mListDiary.setAdapter(mDiaryAtlasAdapter);
    }

    /**
     * Builds the cluster manager and its renderer, then wires map taps, the location button and
     * marker taps. If the cluster manager constructor throws, the error is logged and the renderer
     * and marker listeners are skipped.
     */
    final void initMap(c googleMap, Bundle savedInstanceState) {
        googleMap.b();

        // Initialize the manager with the context and the map.
        try {
            mClusterManager = new ClusterManager<DiaryClusterItem>(
                    getActivity(), googleMap);
        } catch (Throwable e) {
            Logging.e(e);
        }

        if (mClusterManager != null) {

            mClusterManager.setRenderer(new DiaryRender(savedInstanceState));
        }

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        googleMap.a((c.a) mClusterManager);
        googleMap.a((c.d) mClusterManager);
        googleMap.a(true);
        googleMap.c().a(true);
        googleMap.c().b(true);

        googleMap.a(new c.e() {

            @Override
            public boolean onMyLocationButtonClick() {
                // With GPS off the user gets a toast instead of a zoom. In both cases the panel
                // hides.
                boolean gpsEnabled = AppUtil.checkGPS(context);
                if (gpsEnabled) {
                    zoomToCurrentLocation();
                } else {
                    Toast.makeText(context,
                                   context.getString(R.string.gps_service_off), Toast.LENGTH_SHORT).show();
                }

                hidePane();

                return true;
            }
        });

        googleMap.a(new c.c_2() {

            @Override
            public void onMapClick(LatLng arg0) {

                // Any tap on the map itself closes the panel.
                hidePane();
            }
        });

        if (mClusterManager != null) {
            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<DiaryClusterItem>() {
                @Override
                public boolean onClusterItemClick(DiaryClusterItem item) {
                    // A single marker always stands for one entry, so the header uses the plural
                    // form for 1.
                    mPaneHeader.setVisibility(View.VISIBLE);
                    mPaneHeader.setText(getResources().getQuantityString(R.plurals.no_items, 1, 1));
                    runAsynTaskShowDetail(new Long[]{item.getItemId()});
                    return false;
                }
            });

            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<DiaryClusterItem>() {
                @Override
                public boolean onClusterClick(Cluster<DiaryClusterItem> cluster) {
                    // Expects the cluster to return its items as an ArrayList. It collects their
                    // ids in order, so a cluster of 5 gives 5 ids and a header built from the
                    // plural form for 5.
                    ArrayList<DiaryClusterItem> items = (ArrayList<DiaryClusterItem>) cluster.getItems();
                    Long[] params = new Long[items.size()];
                    for (int i = 0; i < items.size(); i ++) {
                        params[i] = items.get(i).getItemId();
                    }
                    mPaneHeader.setVisibility(View.VISIBLE);
                    mPaneHeader.setText(getResources().getQuantityString(R.plurals.no_items, params.length, params.length));
                    runAsynTaskShowDetail(params);
                    return false;
                }
            });

        }

    }

    /**
     * Pads the panel by the system bar insets and makes the header the drag handle, with a
     * rotating indicator. It then sets up a one-column vertical list and calls initListView last,
     * once the list view exists.
     */
    private void initViews(View v) {

        mPanelView = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);

        SystemBarTintManager.SystemBarConfig config = getMainActivity().getTintManager().getConfig();
        mPanelView.setPadding(
                0,
                config.getPixelInsetTop(false, true),
                config.getPixelInsetRight(),
                config.getPixelInsetBottom()
        );


        mPaneHeader = (TextView) v.findViewById(R.id.helper);
        mPanelView.setDragView(mPaneHeader);
        ThemeManager.get().applyBackground(v.findViewById(R.id.dragView));

        mExpandIndicator = (RotateDrawable) getResources().getDrawable(R.drawable.ic_atlas_expand_indicator);
        mPaneHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, mExpandIndicator, null);

        mPanelView.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Maps the slide offset inversely onto the rotate level range 0..10000. Collapsed
                // (0) gives 10000, half open gives 5000, fully open gives 0.
                mExpandIndicator.setLevel((int) ((1 - slideOffset) * 10000));
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Collapsing brings the toolbar back; expanding hides it.
                if(getMainActivity().toolbarIsHidden()) {
                    getMainActivity().showToolbar(mPanelView);
                }

                // Opens the entry picked in the expanded panel read-only (EXTRA_EDIT false) under
                // EDIT_REQUEST_CODE. It then clears the entry, so later collapses open nothing.
                if(mSelectedItem != null) {
                    if (mSelectedItem != null) {
                        Intent intent = new Intent(context, EditorActivity.class);
                        intent.putExtra("EXTRA_DIARY_ITEM_ID", mSelectedItem.getId());
                        intent.putExtra("EXTRA_EDIT", false);
                        startActivityForResult(intent, EDIT_REQUEST_CODE);
                    }
                    mSelectedItem = null;
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                if(getMainActivity().toolbarIsShown()) {
                    getMainActivity().hideToolbar(mPanelView);
                }
            }

            @Override
            public void onPanelAnchored(View panel) {

            }
        });

        mListDiary = (ObservableRecyclerView) v.findViewById(R.id.grid_view);
        mListDiary.setHasFixedSize(true);
        mListDiary.addItemDecoration(new DiaryItemDecoration(getResources().getDimensionPixelSize(R.dimen.timeline_space), false));
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        mListDiary.setLayoutManager(manager);
        initListView();
    }

    /**
     * Reloads the diary that the config marks as present, with its entries. A server-linked diary
     * (server id above 0) that has no local entries but is flagged as having data asks TaskService
     * to fetch more.
     */
    private void loadData() {
        mDiary = mDbHelper.getDiaryById(mConf.getDiaryPresent(), true);

        if (mDiary.getServerId() > 0) {
            if (mDiary.getArrayListDiaryItem().size() == 0 && mDiary.getHasData() == 1) {
                TaskService.loadMoreDiaryItem(context, mDiary.getServerId());
            }
        }
    }

    @Override
    public void notifyDataChanged() {

        try {
            // Any throw, including one raised when the adapter does not exist yet, is printed and
            // ignored.
            mDiaryAtlasAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result from the editor. The markers reload and re-apply the
        // last selection, the diary reloads, and items are posted only when the editor returned at
        // least one id.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshView();
            populateData();

            // The editor returns the ids of the saved items; with none, nothing is posted.
            long[] diaryItemIds = data.getLongArrayExtra("EXTRA_ARRAY_DIARY_ITEM_ID");

            if (diaryItemIds != null && diaryItemIds.length > 0) {
                TaskService.postDiaryItems(context);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_atlas, container, false);

        // Context, database, config, both lists and mDimension must be set before initViews and
        // initGMap, because the list adapter and the later marker load use them.
        context = getActivity();
        mDbHelper = DbHelper.getInstance(context);
        mConf = Config.get(context);
        mArrayAllDiaryItem = new ArrayList<DiaryItem>();
        mArraySelectDiaryItem = new ArrayList<DiaryItem>();
        mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);

        initViews(v);
        initGMap(v, savedInstanceState);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs from both onDestroy and onDetach. stopMapView skips a missing map view and discards
        // throws.
        stopMapView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopMapView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.d();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.b();
        }
    }

    private void populateData() {
        loadData();
    }

    @Override
    public void onResume() {
        // The map view exists only once onCreateView has run, hence the null checks in these
        // lifecycle forwards.
        if (mapView != null) {
            mapView.a();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map view writes into a copy of outState, stored under the key that initGMap reads
        // back.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.b(mapViewSaveState);
        outState.putBundle("saved_state_map_view_bundle", mapViewSaveState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void refreshView() {
        addAllMarker(false);
    }

    protected void showPane() {
        mPanelView.showPane();
    }

    /**
     * Asks for the best provider with an empty Criteria, disabled providers included, and takes
     * its last known fix. It gives that fix to the map with the value 15. With no fix nothing
     * happens, and any throw, such as a missing permission or no provider, is printed.
     */
    void zoomToCurrentLocation() {

        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // Creating a criteria object to retrieve provider
            Criteria criteria = new Criteria();

            // Getting the name of the best provider
            String provider = locationManager.getBestProvider(criteria, false);

            // Getting Current Location
            Location location = locationManager
                    .getLastKnownLocation(provider);

            if (location != null) {
                mMap.a(b.a(new LatLng(
                                location.getLatitude(), location.getLongitude()),
                        (float) 15.0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the panel entries for the given ids. onPreExecute empties the selection list first.
     * The background step matches each id against mArrayAllDiaryItem in id order, so a repeated id
     * lists its entry twice. Back on the UI thread the matches are added and the adapter notified.
     * addAd runs last because it counts the filled list. No match hides the panel.
     */
    final void runAsynTaskShowDetail(Long[] params) {
        new AsyncTask<Long, Void, ArrayList<DiaryItem>>() {

            @Override
            protected ArrayList<DiaryItem> doInBackground(Long... params) {
                mCurrentParams = params;

                ArrayList<DiaryItem> result = new ArrayList<DiaryItem>();
                for (Long paramItemId : params) {
                    for (DiaryItem item : mArrayAllDiaryItem) {
                        if (item.getId() == paramItemId.longValue()) {
                            result.add(item);
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<DiaryItem> result) {
                if (result != null && !result.isEmpty()) {
                    showPane();

                    for (DiaryItem diaryItem : result) {
                        mArraySelectDiaryItem.add(diaryItem);

                    }
                    mDiaryAtlasAdapter.notifyDataSetChanged();

                    addAd();

                } else {
                    hidePane();
                }

            }

            @Override
            protected void onPreExecute() {
                mArraySelectDiaryItem.clear();
                mDiaryAtlasAdapter.notifyDataSetChanged();
            }

        }.execute(params);
    }

    /**
     * Any throw from the map view is discarded, so teardown continues past it.
     */
    private void stopMapView() {
        if (mapView != null) {
            try {
                mapView.c();
            } catch (Throwable e) {
            }
        }
    }
}
