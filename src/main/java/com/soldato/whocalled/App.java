/*
 * Creates the settings object and the request queue in onCreate and shares them through the static
 * instance, so screens and services reach them without a context. Requests go onto that one queue,
 * with or without a tag set first.
 */
package com.soldato.whocalled;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldato.whocalled.database.PreferenceSettings;

/**
 * The application: holds the settings and the one request queue that every screen and service
 * sends its server requests through.
 */
public class App extends Application {
    public static App Instance;
    public FirebaseAnalytics mFirebaseAnalytics;
    private PreferenceSettings preferenceSettings;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Instance is only set here, so getInstance returns null until the application has been
        // created.
        Instance = this;
        preferenceSettings = new PreferenceSettings(this);
        requestQueue = new RequestQueue();
    }

    public static App getInstance() {
        return Instance;
    }

    public PreferenceSettings getPreferenceSettings() {
        return preferenceSettings;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag is set before queuing so that requests carrying it can be cancelled together
        // through Volley.
        request.setTag(tag);
        addToRequestQueue(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
