/*
 * Stand-in for the Volley fork's callbacks (com.android.volley.Response); see Request.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

public final class Response {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
