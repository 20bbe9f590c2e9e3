package com.mivavan.diaryapiclient;

import com.android.volley.VolleyError;

/**
 * The client's own error: a VolleyError for a failed or interrupted blocking call, or for
 * arguments refused before any request is made.
 */
public class ApiException extends VolleyError {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
