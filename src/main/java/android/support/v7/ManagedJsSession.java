/*
 * A JsSession that can also be closed; SessionEndListener closes it when a Session is released.
 */
package android.support.v7;

public interface ManagedJsSession extends JsSession {
    void close();
}
