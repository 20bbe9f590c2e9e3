/*
 * Joins Volley's success and error callbacks so one object can serve both.
 */
package com.mivavan.diaryapiclient.event;

import com.android.volley.Response;

import org.json.JSONObject;

public interface ResponseListener extends Response.ErrorListener, Response.Listener<JSONObject> {
}
