/*
 * Declares what a session exposes on an engine: adding and removing event handlers, emitting
 * string or JSON events, and sending JSON.
 */
package android.support.v7;

import org.json.JSONObject;

public interface JsSession {
    void addEventHandler(String event, JsEventHandler handler);

    void emit(String event, String message);

    void emitJson(String event, JSONObject json);

    void removeEventHandler(String event, JsEventHandler handler);

    void sendJson(String event, JSONObject json);
}
