/*
 * Runnable that destroys the engine of the ReloadTimeoutTask that scheduled it.
 */
package android.support.v7;

class ReloadDestroyTask implements Runnable {
    final ReloadTimeoutTask timeoutTask;

    ReloadDestroyTask(ReloadTimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void run() {
        this.timeoutTask.engine.destroy();
    }
}
