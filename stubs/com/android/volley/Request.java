/*
 * Stand-in for the Volley fork that the app imports (com.android.volley); no registry here serves
 * it. Only the members the app calls. RequestQueue runs each request over HTTP on a worker thread
 * and answers on the main thread.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private Object tag;

    protected Request(int method, String url, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The form fields of a POST; null sends none.
     */
    protected Map<String, String> getParams() {
        return null;
    }

    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * The params, form encoded; a field whose value is null is left out.
     */
    protected byte[] getBody() {
        Map<String, String> params = getParams();
        if (params == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected abstract T parseResponse(byte[] data, String charset) throws Exception;

    int getMethod() {
        return method;
    }

    String getUrl() {
        return url;
    }

    void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
