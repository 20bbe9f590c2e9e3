/*
 * Lets the user pick a place name and coordinates, either by typing into an autocomplete field
 * (with suggestions only when fine location permission is granted) or by tapping an address
 * already stored with diary items, and returns the choice to the host activity as its result.
 * Starting text and coordinates come from the fragment arguments in onViewCreated. Picking a
 * suggestion starts an asynchronous lookup whose callback overwrites lat and lon. The done action
 * or a tap on a stored place then hands the text and the current lat and lon to renamePlace, which
 * finishes the activity. The connection callbacks attach mGoogleApiClient to the suggestion
 * adapter or detach it.
 */
package com.mivavan.diary.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.fragment.BaseFragment;
import com.mivavan.diary.core.model.PlaceModel;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.PermissionUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.h;
import com.google.android.gms.location.places.d;
import com.google.android.gms.location.places.e;
import com.google.android.gms.location.places.k;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class PlaceEditor extends BaseFragment implements AdapterView.OnItemClickListener, c.b, c.c_2 {
    /**
     * Only used as the bounds handed to PlaceArrayAdapter when suggestions are enabled.
     */
    private static final LatLngBounds BOUNDS_ALL_VIEW = new LatLngBounds(
            new LatLng(-85.051d, -180.0d), new LatLng(85.051d, 179.99d));
    private AutoCompleteTextView mAutocompleteTextView;
    private PlaceArrayAdapter mPlaceArrayAdapter;
    private String textPlace;
    /**
     * Shared by every path: seeded from the arguments, overwritten by the lookup callback or a
     * stored-place tap, and read only by renamePlace, so pressing done before a lookup returns
     * sends the older coordinates.
     */
    double lat, lon;
    private c mGoogleApiClient;
    private ListView mListLocal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_place, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.editor_recent_place_fragment, container, false);

        getActivity().setTitle(R.string.recent_place);
        try {
            // The host must be a FragmentActivity, or the cast throws and the catch below shows a
            // toast and finishes the activity.
            mGoogleApiClient = new c.a(getActivity())
                    .a(k.c)
                    .a(com.google.android.gms.location.h.a)
                    .a((FragmentActivity) getActivity(), 0, this)
                    .a((c.b) this)
                    .b();
        } catch (Throwable e) {
            FabricHelper.report(this, "GoogleApiClient", e);
            Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            // Returning here leaves mAutocompleteTextView null; the catch in onViewCreated
            // swallows the resulting exception while the activity is already finishing.
            return myView;
        }
        mAutocompleteTextView = (AutoCompleteTextView) myView.findViewById(R.id.autoCompleteTextView);
        // Without fine location permission no adapter is set, so mPlaceArrayAdapter stays null, no
        // suggestions can be clicked, and the connection callbacks skip it.
        boolean isFinecationGet = PermissionUtil.isPermissionGrant(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (isFinecationGet) {
            // Set up the adapter that will retrieve suggestions from the Places Geo Data API that cover
            // the entire world.
            mAutocompleteTextView.setThreshold(3);
            // The adapter is created without a client; onConnected attaches mGoogleApiClient once
            // the connection is up.
            mPlaceArrayAdapter = new PlaceArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                    BOUNDS_ALL_VIEW, null);
            mAutocompleteTextView.setAdapter(mPlaceArrayAdapter);
        } else {
            mAutocompleteTextView.dismissDropDown();
        }
        mAutocompleteTextView.setOnItemClickListener(this);
        mListLocal = (ListView) myView.findViewById(R.id.list_address_local);
        // The stored addresses are read once, when the view is created, and are not refreshed
        // while the screen is open.
        mListLocal.setAdapter(new PlaceAdapter(getActivity(), DbHelper.getInstance(getActivity()).getDiaryItemsAddresses()));
        mListLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A stored place returns at once with its own location text and coordinates,
                // ignoring whatever is typed in the field.
                PlaceModel item = (PlaceModel) parent.getItemAtPosition(position);
                lon = item.lon;
                lat = item.lat;
                renamePlace(item.location);
            }
        });

        // Needed so menu_place, and with it action_done, appears.
        setHasOptionsMenu(true);
        return myView;
    }

    /**
     * On success it reads the first result's coordinates into lat and lon; it leaves the text
     * field alone, so the user still has to press done to return them.
     */
    private h<e> mUpdatePlaceDetailsCallback = new h<e>() {
        @Override
        public void onResult(e places) {
            // On failure lat and lon keep their earlier values.
            if (!places.b().e()) {
                Log.e("PlaceEditor", "Place query did not complete. Error: " + places.b().toString());
                return;
            } else {
                d place = places.b(0);
                places.e();
                lat = place.b().a;
                lon = place.b().b;
                Logging.e("mUpdatePlaceDetailsCallback %s,%s", lat, lon);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String placeId = String.valueOf(mPlaceArrayAdapter.getItem(position).placeId);
        // The lookup is asynchronous; its result arrives in mUpdatePlaceDetailsCallback, not here.
        k.e.a(mGoogleApiClient, placeId).a(mUpdatePlaceDetailsCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_done) {
            String text = mAutocompleteTextView.getText().toString();
            // Empty text shows a toast and keeps the screen open; any other text is returned with
            // the current lat and lon.
            if (!TextUtils.isEmpty(text)) {
                renamePlace(text);
            } else {
                Toast.makeText(getActivity(), R.string.place_empty, Toast.LENGTH_LONG).show();
            }
        }
        // Every item, including action_done, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The extra keys match the ones read from the arguments in onViewCreated. Finishing closes the
     * whole host activity, not just this fragment.
     */
    final void renamePlace(String text) {
        Intent i = new Intent();
        i.putExtra("EXTRA_TEXT", text);
        i.putExtra("EXTRA_LON", lon);
        i.putExtra("EXTRA_LAT", lat);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Missing coordinates default to 0.0; if there are no arguments the exception is
            // swallowed and textPlace, lat and lon keep their defaults.
            textPlace = getArguments().getString("EXTRA_TEXT");
            lat = getArguments().getDouble("EXTRA_LAT", 0.0d);
            lon = getArguments().getDouble("EXTRA_LON", 0.0d);
            mAutocompleteTextView.setText(textPlace);
        } catch (Throwable e) {
            // No place information was passed in
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // mPlaceArrayAdapter is null when permission was denied in onCreateView.
        if (mPlaceArrayAdapter != null) {
            mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
        }
        Log.i("PlaceEditor", "Google Places API connected.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("PlaceEditor", "Google Places API connection failed with error code: "
                + connectionResult.c());
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (mPlaceArrayAdapter != null) {
            // Detaching the client keeps the adapter from using mGoogleApiClient while the
            // connection is suspended.
            mPlaceArrayAdapter.setGoogleApiClient(null);
        }
        Log.e("PlaceEditor", "Google Places API connection suspended.");
    }

    /**
     * Shows each stored PlaceModel's location in a single-line row. The ViewHolder is kept as the
     * row's tag, so recycled rows skip findViewById.
     */
    class PlaceAdapter extends ArrayAdapter<PlaceModel> {

        private LayoutInflater mLayoutInflater;
        /**
         * Only the holder of the row bound last; getView sets it again on every call.
         */
        private ViewHolder holder;

        public PlaceAdapter(Context context, ArrayList<PlaceModel> resource) {
            super(context, 0, resource);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(getItem(position));
            return holder.mView;
        }

        public class ViewHolder {
            private final TextView mTxt_title_place;
            View mView;

            public ViewHolder(View view) {
                mView = view;
                mTxt_title_place = (TextView) view.findViewById(android.R.id.text1);
                mView.setTag(this);
            }

            public void bind(PlaceModel place) {
                mTxt_title_place.setText(place.location);
            }
        }
    }
}
