/*
 * Stand-in for the Volley fork's request queue (com.android.volley.RequestQueue); see Request.
 * Each request runs over HttpURLConnection on a worker thread; its listener is called on the main
 * thread. The hosts in the app's code can't be reached here: the system property
 * "whocalled.server" (a base URL such as http://localhost:8080) sends every request there instead,
 * keeping the path and query.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    public static final String SERVER_PROPERTY = "whocalled.server";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "volley");
        thread.setDaemon(true);
        return thread;
    });

    public <T> Request<T> add(Request<T> request) {
        // The request is sent at once; Volley's queue dispatches nothing until start() is called.
        // Volley also keeps a response cache, which this queue lacks, so every GET goes to the
        // network here.
        executor.execute(() -> perform(request));
        return request;
    }

    private <T> void perform(Request<T> request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target(request.getUrl())).openConnection();
            // Ten-second timeouts with no retry, where Volley's default retry policy waits 2.5
            // seconds and tries once more.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            byte[] body = request.getMethod() == Request.Method.POST ? request.getBody() : null;
            connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Only statuses of 400 and above fail here, while Volley treats any status outside 200
            // to 299 as an error.
            if (status >= 400) {
                throw new VolleyError("HTTP " + status + " for " + request.getUrl());
            }
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                in.transferTo(buffer);
                data = buffer.toByteArray();
            }
            T response = request.parseResponse(data, charset(connection.getContentType()));
            mainHandler.post(() -> request.deliverResponse(response));
        } catch (VolleyError error) {
            mainHandler.post(() -> request.deliverError(error));
        } catch (Exception e) {
            mainHandler.post(() -> request.deliverError(new VolleyError(e)));
        }
    }

    private static String target(String url) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        URL original = new URL(url);
        String file = original.getFile();
        return server.replaceAll("/+$", "") + (file.isEmpty() ? "/" : file);
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length());
                }
            }
        }
        return "UTF-8";
    }
}
