package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's MapBuilder: a plain stand-in that puts a hit's values into a
 * map.
 */
public class MapBuilder {
    final HashMap<String, String> hit = new HashMap<String, String>();

    MapBuilder put(String key, Object value) {
        hit.put(key, value == null ? null : value.toString());
        return this;
    }

    /** A screen view hit. */
    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    /** An event hit. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
    }

    /** A timing hit. */
    public static MapBuilder createTiming(String category, Long intervalMs, String name, String label) {
        return new MapBuilder().put("&t", "timing").put("&utc", category).put("&utt", intervalMs).put("&utv", name).put("&utl", label);
    }

    /** The hit's values. */
    public Map<String, String> build() {
        return new HashMap<String, String>(hit);
    }
}
