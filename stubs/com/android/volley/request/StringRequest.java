/*
 * Stand-in for the Volley fork's StringRequest (com.android.volley.request); see
 * com.android.volley.Request.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

public class StringRequest extends Request<String> {

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected String parseResponse(byte[] data, String charset) throws Exception {
        // An unknown charset name throws here, and the error listener gets it; Volley's
        // StringRequest instead decodes with the platform default.
        return new String(data, charset);
    }
}
