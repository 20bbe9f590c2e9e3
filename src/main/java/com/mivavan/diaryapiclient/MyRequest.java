/*
 * Sends a request with form parameters through Volley and parses the reply as a JSONObject for a
 * success listener. Errors, including unparseable replies, go to the error listener given to the
 * base class.
 */
package com.mivavan.diaryapiclient;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> mListener;
    private Map<String, String> mParams;

    public MyRequest(int method, String url, Map<String, String> params,
                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map as the form body for methods that carry one. A null or empty map
        // sends no body.
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result = null;
        try {
            // The body is decoded with the charset named in the response headers. A decoding
            // failure or invalid JSON yields a ParseError response.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

}
