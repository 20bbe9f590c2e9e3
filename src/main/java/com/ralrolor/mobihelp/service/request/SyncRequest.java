package com.ralrolor.mobihelp.service.request;

/**
 * Fetch the solution folders and articles; without force a sync done within the last minute is
 * enough.
 */
public class SyncRequest extends ServiceRequest {

	public void setForceSync(boolean forceSync) {
		data.putBoolean("force", forceSync);
	}

	public boolean isForceSync() {
		return data.getBoolean("force");
	}
}
