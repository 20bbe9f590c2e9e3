/*
 * Scheduled engineLoadTimeout after a load starts. If the reference's status is then neither -1
 * nor 1, it rejects the reference under the manager lock and hands a ReloadDestroyTask to
 * aw.e().a.
 */
package android.support.v7;

class ReloadTimeoutTask implements Runnable {
    final EngineLoadTask task;
    final JsEngine engine;

    ReloadTimeoutTask(EngineLoadTask task, JsEngine engine) {
        this.task = task;
        this.engine = engine;
    }

    @Override
    public void run() {
        synchronized (this.task.manager.lock) {
            if (this.task.engineRef.getStatus() != -1 && this.task.engineRef.getStatus() != 1) {
                this.task.engineRef.reject();
                com.google.android.gms.ads.internal.aw.e().a(new ReloadDestroyTask(this));
                AdLog.debug("Could not receive loaded message in a timely manner. Rejecting.");
            }
        }
    }
}
