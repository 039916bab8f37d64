/*
 * Stand-in for the Volley fork's error (com.android.volley.error.VolleyError); see Request.
 */
package com.android.volley.error;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause.toString(), cause);
    }
}
