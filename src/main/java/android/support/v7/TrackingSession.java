/*
 * Wraps a session and records each event handler registered through it, so all of them can be
 * removed at close. Every call passes straight to the delegate. Adding and removing a handler also
 * update a set of event/handler pairs. close removes each recorded pair from the delegate and then
 * empties the set.
 */
package android.support.v7;

import java.util.AbstractMap;
import java.util.HashSet;

import org.json.JSONObject;

@AdsComponent
public class TrackingSession implements ManagedJsSession {
    private final JsSession delegate;
    /**
     * Pairs compare by event name and handler equality, so registering the same pair twice stores
     * one entry and close removes it once.
     */
    private final HashSet<AbstractMap.SimpleEntry<String, JsEventHandler>> handlers;

    public TrackingSession(JsSession delegate) {
        this.delegate = delegate;
        this.handlers = new HashSet<>();
    }

    @Override
    public void addEventHandler(String event, JsEventHandler handler) {
        this.delegate.addEventHandler(event, handler);
        this.handlers.add(new AbstractMap.SimpleEntry<>(event, handler));
    }

    @Override
    public void close() {
        for (AbstractMap.SimpleEntry<String, JsEventHandler> entry : this.handlers) {
            String valueOf = String.valueOf(entry.getValue().toString());
            AdLog.debug(valueOf.length() != 0 ? "Unregistering eventhandler: ".concat(valueOf) : new String("Unregistering eventhandler: "));
            this.delegate.removeEventHandler(entry.getKey(), entry.getValue());
        }
        // Clearing after the loop means a second close finds nothing to remove.
        this.handlers.clear();
    }

    @Override
    public void emit(String event, String message) {
        this.delegate.emit(event, message);
    }

    @Override
    public void emitJson(String event, JSONObject json) {
        this.delegate.emitJson(event, json);
    }

    @Override
    public void removeEventHandler(String event, JsEventHandler handler) {
        this.delegate.removeEventHandler(event, handler);
        // A fresh entry matches the stored one because SimpleEntry equality compares key and
        // value, not identity.
        this.handlers.remove(new AbstractMap.SimpleEntry<>(event, handler));
    }

    @Override
    public void sendJson(String event, JSONObject json) {
        this.delegate.sendJson(event, json);
    }
}
