/*
 * Keeps one shared JavaScript engine and hands out sessions on it, loading a replacement when
 * needed. getSession checks state under lock and either reuses the current EngineRef or starts a
 * load through EngineLoadTask; that task's handlers and timeouts later move the state and settle
 * the reference. Each EngineRef counts live sessions plus one root reference: acquireSession adds
 * a count and Session.release drops it. The root is released when a newer engine replaces it or
 * its load fails. Once the root is released and the count is zero, the engine goes to cleanup,
 * which calls the release listener and destroys it.
 */
package android.support.v7;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

@AdsComponent
public class JsEngineManager {
    /**
     * Reference that sessions are taken from, read and written under lock. It is set by getSession
     * when it must load with no usable reference, and by JsLoadedHandler and EngineSwapListener
     * once a load succeeds.
     */
    EngineRef currentEngine;
    final Object lock = new Object();
    final VersionInfoParcel versionInfo;
    /**
     * Decides how EngineLoadTask loads the engine: as a .js script, as inline <html> markup, or as
     * a URL.
     */
    final String source;
    final Context context;
    ResultListener<JsEngine> loadedListener;
    // 0: engine loaded, 1: no engine or last load failed, 2: engine loading
    int state = 1;
    private ResultListener<JsEngine> releaseListener;

    /**
     * Delays passed to postDelayed. engineLoadTimeout bounds the whole load from its start;
     * loadedMessageTimeout bounds the wait for /jsLoaded after the page finishes loading.
     */
    static class Timeouts {
        static int engineLoadTimeout = 60000;
        static int loadedMessageTimeout = 10000;
    }

    /**
     * Promise of a JsEngine that also counts references, so the engine is destroyed only after its
     * root and every session are released.
     */
    public static class EngineRef extends SettablePromise<JsEngine> {
        ResultListener<JsEngine> releaseListener;
        private boolean rootReleased;
        /**
         * Number of acquired sessions not yet released; the root reference is tracked separately
         * by rootReleased.
         */
        private int referenceCount;
        private final Object lock = new Object();

        public EngineRef(ResultListener<JsEngine> releaseListener) {
            this.releaseListener = releaseListener;
            this.rootReleased = false;
            this.referenceCount = 0;
        }

        /**
         * Marks the root released and destroys the engine at once if no sessions remain; the count
         * check result is first passed to d.a.
         */
        public void releaseRoot() {
            boolean valid = true;
            synchronized (this.lock) {
                if (this.referenceCount < 0) {
                    valid = false;
                }
                com.google.android.gms.common.internal.d.a(valid);
                AdLog.debug("Releasing root reference. JS Engine will be destroyed once other references are released.");
                this.rootReleased = true;
                maybeDestroy();
            }
        }

        /**
         * Cleanup is chained with then, so it runs only once the engine promise succeeds; on
         * failure NoopFailureCallback drops it. E.g. root released with count 0 starts cleanup,
         * while count 2 only logs.
         */
        protected void maybeDestroy() {
            synchronized (this.lock) {
                com.google.android.gms.common.internal.d.a(this.referenceCount >= 0);
                if (!this.rootReleased || this.referenceCount != 0) {
                    AdLog.debug("There are still references to the engine. Not destroying.");
                } else {
                    AdLog.debug("No reference is left (including root). Cleaning up engine.");
                    then(new EngineCleanupListener(this), new Promise.NoopFailureCallback());
                }
            }
        }

        /**
         * Drops one session count, first passing the check for at least one outstanding to d.a,
         * then tries to destroy the engine; e.g. count 1 with the root released goes to 0 and
         * starts cleanup.
         */
        protected void releaseReference() {
            boolean valid = true;
            synchronized (this.lock) {
                if (this.referenceCount < 1) {
                    valid = false;
                }
                com.google.android.gms.common.internal.d.a(valid);
                AdLog.debug("Releasing 1 reference for JS Engine");
                this.referenceCount--;
                maybeDestroy();
            }
        }

        /**
         * Counts the session at once, even before the engine is ready. The session resolves with
         * engine.createSession() when this reference resolves, and is rejected if the reference
         * fails.
         */
        public Session acquireSession() {
            final Session session = new Session(this);
            synchronized (this.lock) {
                then(new NewSessionListener(this, session), new RejectSessionListener(this, session));
                com.google.android.gms.common.internal.d.a(this.referenceCount >= 0);
                this.referenceCount++;
            }
            return session;
        }
    }

    /**
     * Listener that ignores its result; the default for both of the manager's listeners.
     */
    public static class NoopCallback<T> implements ResultListener<T> {
        @Override
        public void onResult(T value) {
        }
    }

    /**
     * Promise of a JsSession tied to the EngineRef it counts against; release gives that count
     * back.
     */
    public static class Session extends SettablePromise<JsSession> {
        final EngineRef engineRef;
        private boolean released;
        private final Object lock;

        public Session(EngineRef engineRef) {
            this.lock = new Object();
            this.engineRef = engineRef;
        }

        public void release() {
            synchronized (this.lock) {
                // The released flag turns repeated release calls into no-ops, so one session never
                // drops the count twice.
                if (!this.released) {
                    this.released = true;
                    // If the session resolved, its ManagedJsSession is closed and then the count
                    // is dropped; if it was rejected, ReleaseEngineFailureListener still drops the
                    // count, so the engine can be destroyed either way.
                    then(new SessionEndListener(this), new Promise.NoopFailureCallback());
                    then(new ReleaseEngineListener(this), new ReleaseEngineFailureListener(this));
                }
            }
        }
    }

    /**
     * Forwards promise calls to a Session and releases that session when this wrapper is finalized
     * by the garbage collector.
     */
    public static class SessionRef extends SettablePromise {
        private Session session;

        public SessionRef(Session session) {
            this.session = session;
        }

        @Override
        public void reject() {
            this.session.reject();
        }

        public void resolve(JsSession jsSession) {
            this.session.resolve(jsSession);
        }

        @Override
        public void resolve(Object value) {
            resolve((JsSession) value);
        }

        @Override
        public void then(Promise.SuccessCallback successCallback, Promise.FailureCallback failureCallback) {
            this.session.then(successCallback, failureCallback);
        }

        @Override
        public int getStatus() {
            return this.session.getStatus();
        }

        @Override
        public void finalize() {
            this.session.release();
            this.session = null;
        }
    }

    public JsEngineManager(Context context, VersionInfoParcel versionInfoParcel, String source) {
        this.source = source;
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        this.versionInfo = versionInfoParcel;
        this.loadedListener = new NoopCallback<>();
        this.releaseListener = new NoopCallback<>();
    }

    public JsEngineManager(Context context, VersionInfoParcel versionInfoParcel, String source, ResultListener<JsEngine> loadedListener, ResultListener<JsEngine> releaseListener) {
        this(context, versionInfoParcel, source);
        this.loadedListener = loadedListener;
        this.releaseListener = releaseListener;
    }

    /**
     * Creates an unsettled reference and hands the load task to aw.e().a; the reference settles
     * later through the task's handlers.
     */
    private EngineRef startLoading(EngineConfig config) {
        EngineRef engineRef = new EngineRef(this.releaseListener);
        com.google.android.gms.ads.internal.aw.e().a(new EngineLoadTask(this, config, engineRef));
        return engineRef;
    }

    /**
     * Creates the engine instance; EngineLoadTask calls this, and a subclass can override it.
     */
    protected JsEngine newEngine(Context context, VersionInfoParcel versionInfoParcel, EngineConfig config) {
        return new WebViewJsEngine(context, versionInfoParcel, config);
    }

    public Session getSession() {
        return getSession(null);
    }

    /**
     * Starts a load and attaches the swap and failure listeners. Each caller in this code sets
     * state to 2 before calling.
     */
    protected EngineRef loadNewEngine(EngineConfig config) {
        EngineRef engineRef = startLoading(config);
        engineRef.then(new EngineSwapListener(this, engineRef), new EngineLoadFailureListener(this, engineRef));
        return engineRef;
    }

    /**
     * Returns a session on the current engine, starting a load first when needed; the config
     * matters only when a load starts.
     */
    public Session getSession(EngineConfig config) {
        Session session;
        synchronized (this.lock) {
            // There is no reference, or the current one has status -1: start a load, make the new
            // reference current and take the session from it.
            if (this.currentEngine == null || this.currentEngine.getStatus() == -1) {
                this.state = 2;
                this.currentEngine = loadNewEngine(config);
                session = this.currentEngine.acquireSession();
            } else if (this.state == 0) {
                session = this.currentEngine.acquireSession();
            } else if (this.state == 1) {
                this.state = 2;
                loadNewEngine(config);
                session = this.currentEngine.acquireSession();
            } else if (this.state == 2) {
                session = this.currentEngine.acquireSession();
            } else {
                session = this.currentEngine.acquireSession();
            }
        }
        return session;
    }
}
