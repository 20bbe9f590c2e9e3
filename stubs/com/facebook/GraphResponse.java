// Stand-in for the Facebook SDK's GraphResponse: here always an error, Facebook cannot be reached.
package com.facebook;

public class GraphResponse {

    private final FacebookException mError;

    GraphResponse(FacebookException error) {
        mError = error;
    }

    public FacebookException getError() {
        return mError;
    }
}
