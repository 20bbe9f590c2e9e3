/*
 * Declares a pool that creates ads from requests, clears them and lists them.
 */
package android.support.v7;

import java.util.List;

public interface AdPool {
    PooledAd create(List<PoolRequest> requests);

    void clear();

    List<PooledAd> list();
}
