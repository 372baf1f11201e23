package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's Tracker: a plain stand-in that keeps the fields set on it and
 * writes each hit sent to the log instead of a server.
 */
public class Tracker {
    final String trackingId;
    final HashMap<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets a field for the following hits. */
    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Sends a hit: the tracker's fields with the hit's own. */
    public void send(Map<String, String> hit) {
        HashMap<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.d("Analytics", trackingId + " " + all);
    }
}
