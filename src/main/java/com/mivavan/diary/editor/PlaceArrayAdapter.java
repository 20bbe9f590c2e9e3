/*
 * Backs an autocomplete field. The filter's performFiltering runs findPlaces on the filter's
 * worker thread, and publishResults copies the found list into mResults on the UI thread. getCount
 * and getItem read mResults rather than ArrayAdapter's own list. Each Geocoder address becomes one
 * suggestion, with its lines joined by commas, and at most MAX_RESULTS are requested.
 */
package com.mivavan.diary.editor;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.c;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for the typed text, found with the platform Geocoder (nothing when the device
 * has no geocoder). Each suggestion's placeId is its address line.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> implements Filterable {
    private static final int MAX_RESULTS = 5;
    private final LatLngBounds mBounds;
    /**
     * Cleared and refilled only in publishResults, which Filter runs on the UI thread.
     */
    private final List<PlaceAutocomplete> mResults = new ArrayList<PlaceAutocomplete>();
    private c mGoogleApiClient;

    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }

    /**
     * @param bounds a hint of the area to search (the Geocoder search does not use it)
     * @param filter the Places autocomplete filter; not used by the Geocoder search
     */
    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds, Object filter) {
        super(context, resource);
        mBounds = bounds;
    }

    public void setGoogleApiClient(c googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResults.get(position);
    }

    private List<PlaceAutocomplete> findPlaces(CharSequence constraint) {
        List<PlaceAutocomplete> list = new ArrayList<PlaceAutocomplete>();
        // Geocoder.isPresent is false on devices without a geocoding backend, and the list then
        // stays empty.
        if (!Geocoder.isPresent())
            return list;
        try {
            // getFromLocationName is a blocking lookup, which is why it runs only from
            // performFiltering. It can throw IOException when the service cannot be reached, and
            // it may return null.
            List<Address> addresses = new Geocoder(getContext()).getFromLocationName(constraint.toString(), MAX_RESULTS);
            if (addresses != null)
                for (Address a : addresses) {
                    StringBuilder sb = new StringBuilder();
                    // getMaxAddressLineIndex is inclusive and is -1 when there are no lines. An
                    // address without lines leaves the builder empty and is skipped. Example: the
                    // lines "Main St 1" and "Springfield" give "Main St 1, Springfield".
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(a.getAddressLine(i));
                    }
                    if (sb.length() > 0)
                        list.add(new PlaceAutocomplete(sb.toString(), sb.toString()));
                }
        } catch (Exception e) {
            // A failure part-way through yields no suggestions rather than a partial list.
            list.clear();
        }
        return list;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as when the field is cleared, leaves count at 0, so
                // publishResults empties the list.
                if (constraint != null) {
                    List<PlaceAutocomplete> found = findPlaces(constraint);
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mResults.clear();
                // Zero results invalidate the adapter's data instead of only reporting a change.
                if (results != null && results.count > 0) {
                    mResults.addAll((List<PlaceAutocomplete>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
