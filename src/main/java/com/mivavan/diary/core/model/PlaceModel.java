/*
 * Holds a named place with latitude and longitude and lets it pass between Android components as a
 * Parcelable, written and read back in the same field order. Two places are equal by location text
 * when both have one; otherwise equality falls back to object identity.
 */
package com.mivavan.diary.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PlaceModel implements Parcelable {
    public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel parcel) {
            return new PlaceModel(parcel);
        }

        @Override
        public PlaceModel[] newArray(int i) {
            return new PlaceModel[i];
        }
    };
    public String location;
    public double lon;
    public double lat;

    public PlaceModel(String location, double lat, double lon) {
        this.location = location;
        this.lon = lon;
        this.lat = lat;
    }

    /**
     * Reads location, lon, lat in exactly the order writeToParcel writes them; here lon comes
     * before lat, unlike the public constructor's argument order.
     */
    public PlaceModel(Parcel parcel) {
        this.location = parcel.readString();
        this.lon = parcel.readDouble();
        this.lat = parcel.readDouble();
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (obj instanceof PlaceModel) {
            PlaceModel placeModel = (PlaceModel) obj;
            // If either side's location is null or empty, comparison drops to Object.equals, so
            // two unnamed places are equal only when they are the same instance.
            if (!(TextUtils.isEmpty(placeModel.location) || TextUtils.isEmpty(this.location))) {
                return this.location.equals(placeModel.location);
            }
        }
        return super.equals(obj);
    }

    /**
     * Keep this order in step with the Parcel constructor; swapping the two doubles would swap
     * latitude and longitude on the receiving side.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.location);
        parcel.writeDouble(this.lon);
        parcel.writeDouble(this.lat);
    }
}
