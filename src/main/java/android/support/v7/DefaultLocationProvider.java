/*
 * Supplies a location provider that returns an ImmediateResult wrapping null for every
 * ApplicationInfo, so callers never receive a location from it.
 */
package android.support.v7;

import android.content.pm.ApplicationInfo;
import android.location.Location;

@AdsComponent
public final class DefaultLocationProvider implements LocationProvider {
    @Override
    public PendingResult<Location> getLocation(ApplicationInfo applicationInfo) {
        return new ImmediateResult<>(null);
    }
}
