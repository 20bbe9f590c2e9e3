/*
 * Runnable that, when run, destroys the engine held by the given load-timeout task's callback.
 */
package android.support.v7;

class DestroyTask implements Runnable {
    final LoadTimeoutTask timeoutTask;

    DestroyTask(LoadTimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void run() {
        this.timeoutTask.callback.engine.destroy();
    }
}
