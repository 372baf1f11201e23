package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the analytics SDK's GoogleAnalytics: a plain stand-in that hands out one tracker
 * per tracking id. No hit leaves the device.
 */
public class GoogleAnalytics {
    static GoogleAnalytics instance;
    final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

    /** The shared instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker of a tracking id. */
    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
