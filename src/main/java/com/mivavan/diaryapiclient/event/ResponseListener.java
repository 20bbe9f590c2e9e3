package com.mivavan.diaryapiclient.event;

import android.support.v7.hj;

import org.json.JSONObject;

/**
 * Lets one object take both the JSON success callback and the error callback.
 */
public interface ResponseListener extends hj.a, hj.b<JSONObject> {
}
