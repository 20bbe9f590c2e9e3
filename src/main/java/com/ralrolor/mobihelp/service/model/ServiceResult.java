/*
 * Carries a status code and a JSON object across a broadcast. The object travels as its JSON text
 * and is parsed back when read.
 */
package com.ralrolor.mobihelp.service.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a request, broadcast in the extra "MobihelpServiceResult": status 0 is success,
 * data holds the values of the answer.
 */
public class ServiceResult implements Parcelable {

	private final int status;
	private final JSONObject data;

	public ServiceResult(int status, JSONObject data) {
		this.status = status;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public JSONObject getData() {
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written as an int, then a string, and must be read back in that same order.
		dest.writeInt(status);
		dest.writeString(data.toString());
	}

	public static final Parcelable.Creator<ServiceResult> CREATOR = new Parcelable.Creator<ServiceResult>() {
		@Override
		public ServiceResult createFromParcel(Parcel source) {
			int status = source.readInt();
			try {
				return new ServiceResult(status, new JSONObject(source.readString()));
			} catch (JSONException e) {
				// Unparseable text still yields a result with its status and an empty data object,
				// so reading the parcel does not fail.
				return new ServiceResult(status, new JSONObject());
			}
		}

		@Override
		public ServiceResult[] newArray(int size) {
			return new ServiceResult[size];
		}
	};
}
