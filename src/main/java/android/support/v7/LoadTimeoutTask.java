/*
 * Scheduled by LoadedCallback once the page finishes loading. If the reference's status is still
 * neither -1 nor 1, it rejects the reference under the manager lock and hands a DestroyTask to
 * aw.e().a.
 */
package android.support.v7;

class LoadTimeoutTask implements Runnable {
    final LoadedCallback callback;

    LoadTimeoutTask(LoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        synchronized (this.callback.task.manager.lock) {
            if (this.callback.task.engineRef.getStatus() != -1 && this.callback.task.engineRef.getStatus() != 1) {
                this.callback.task.engineRef.reject();
                com.google.android.gms.ads.internal.aw.e().a(new DestroyTask(this));
                AdLog.debug("Could not receive loaded message in a timely manner. Rejecting.");
            }
        }
    }
}
