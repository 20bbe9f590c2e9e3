package com.mivavan.diaryapiclient;

import android.support.v7.hc;
import android.support.v7.he;
import android.support.v7.hg;
import android.support.v7.hj;
import android.support.v7.hv;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form parameters and expects a JSON object back, parsed the same way as in FileRequest.
 */
public class MyRequest extends hg<JSONObject> {
    private final hj.b<JSONObject> mListener;
    private Map<String, String> mParams;

    public MyRequest(int method, String url, Map<String, String> params,
                     hj.b<JSONObject> listener, hj.a errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Returns the map given to the constructor, which may be null.
        return mParams;
    }

    @Override
    protected hj<JSONObject> parseNetworkResponse(hc response) {
        hj result = null;
        try {
            String json = new String(
                    response.b,
                    hv.a(response.c));
            result = hj.a(new JSONObject(json),
                    hv.a(response));
        } catch (UnsupportedEncodingException e) {
            result = hj.a(new he(e));
        } catch (JSONException je) {
            result = hj.a(new he(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

}
