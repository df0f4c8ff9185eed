/*
 * Keeps one Volley request queue per process: the first getInstance call builds it from that
 * caller's application context, and every later call returns the same manager, whatever context it
 * passes.
 */
package com.syderia;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app.
 */
public class VolleyManager {

    private static VolleyManager _instance;

    private RequestQueue _requestQueue;

    private VolleyManager(Context context) {
        // The application context outlives the activity that asked first.
        _requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new VolleyManager(context);
        }
        return _instance;
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }
}
