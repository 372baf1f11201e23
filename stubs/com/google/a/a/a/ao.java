package com.google.a.a.a;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the analytics service's entry point (obfuscated name ao): a plain stand-in that
 * hands out one tracker per tracking id. No hit leaves the device.
 */
public class ao {
    static ao instance;
    final HashMap<String, bh> trackers = new HashMap<String, bh>();

    /** The shared instance. */
    public static synchronized ao a(Context context) {
        if (instance == null) {
            instance = new ao();
        }
        return instance;
    }

    /** The tracker of a tracking id. */
    public synchronized bh a(String trackingId) {
        bh tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new bh(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
