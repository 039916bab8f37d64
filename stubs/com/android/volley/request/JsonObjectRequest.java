/*
 * Stand-in for the Volley fork's JsonObjectRequest (com.android.volley.request): sends the given
 * JSON object, if any, and answers with the JSON object the server returns. See
 * com.android.volley.Request.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonObjectRequest extends Request<JSONObject> {
    private final JSONObject jsonRequest;

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.jsonRequest = jsonRequest;
    }

    @Override
    protected String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected byte[] getBody() {
        return jsonRequest == null ? null : jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected JSONObject parseResponse(byte[] data, String charset) throws Exception {
        return new JSONObject(new String(data, charset));
    }
}
