package com.ralrolor.mobihelp.service.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request for MobihelpService, sent in the intent extra "MobihelpServiceRequest". Each kind
 * keeps its values in one Bundle; the parcel carries the class name, so every subclass is read
 * back through this CREATOR (a subclass needs a no-argument constructor).
 */
public class ServiceRequest implements Parcelable {

	protected final Bundle data = new Bundle();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getClass().getName());
		dest.writeBundle(data);
	}

	public static final Parcelable.Creator<ServiceRequest> CREATOR = new Parcelable.Creator<ServiceRequest>() {
		@Override
		public ServiceRequest createFromParcel(Parcel source) {
			try {
				ServiceRequest request = (ServiceRequest) Class.forName(source.readString()).newInstance();
				request.data.putAll(source.readBundle(ServiceRequest.class.getClassLoader()));
				return request;
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public ServiceRequest[] newArray(int size) {
			return new ServiceRequest[size];
		}
	};
}
