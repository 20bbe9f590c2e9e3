/*
 * Declares a source that returns a pending location for a given application.
 */
package android.support.v7;

import android.content.pm.ApplicationInfo;
import android.location.Location;

public interface LocationProvider {
    PendingResult<Location> getLocation(ApplicationInfo applicationInfo);
}
