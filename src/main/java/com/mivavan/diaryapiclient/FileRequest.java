/*
 * Sends a file as the raw POST body through Volley and parses the reply as JSON. The file is
 * wrapped in a FileEntity when the request is built. Volley later calls getBodyContentType and
 * getBody for the header and bytes. parseNetworkResponse then builds a JSONObject, which
 * deliverResponse passes to the listener.
 */
package com.mivavan.diaryapiclient;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRequest extends JsonObjectRequest {
    private final Response.Listener<JSONObject> mListener;
    private FileEntity entity;

    public FileRequest(String url, JSONObject jsonObject,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, File file, String contentType) {
        // 1 = POST
        super(1, url, jsonObject, listener, errorListener);
        // The entity keeps the given contentType string, and getBodyContentType reports that
        // value.
        entity = new FileEntity(file, contentType);
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The whole file is copied into memory on each call. A read failure becomes an
            // IllegalStateException, so the request fails instead of sending a partial body.
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new IllegalStateException("Could not read file for request body", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result = null;
        try {
            // HttpHeaderParser takes the charset from the Content-Type response header and uses
            // its default when none is given.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset or a body that is not valid JSON becomes a ParseError, which
            // reaches the error listener and not the success listener.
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
