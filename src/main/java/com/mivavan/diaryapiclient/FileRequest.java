package com.mivavan.diaryapiclient;

import android.support.v7.hc;
import android.support.v7.he;
import android.support.v7.hj;
import android.support.v7.hp;
import android.support.v7.hv;
import android.support.v7.hy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a file as the raw POST body, using the file entity's content type rather than a JSON
 * one; the JSON object passed in never becomes the body.
 */
public class FileRequest extends hy {
    private final hj.b<JSONObject> mListener;
    private FileEntity entity;

    public FileRequest(String url, JSONObject jsonObject,
                       hj.b<JSONObject> listener, hj.a errorListener, File file, String contentType) {
        // 1 = POST
        super(1, url, jsonObject, listener, errorListener);
        // Getters below depend on this entity, so it must be set before the request is sent.
        entity = new FileEntity(file, contentType);
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // The whole file is copied into memory here, so large files cost their full size in heap.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            hp.c("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected hj<JSONObject> parseNetworkResponse(hc response) {
        // The body is decoded with the charset taken from the response headers; a bad charset or
        // non-JSON text becomes an error result instead of a thrown exception.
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
