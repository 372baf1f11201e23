package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's hit builder (obfuscated name au): a plain stand-in that
 * puts a hit's values into a map.
 */
public class au {
    final HashMap<String, String> hit = new HashMap<String, String>();

    au put(String key, Object value) {
        hit.put(key, value == null ? null : value.toString());
        return this;
    }

    /** A screen view hit. */
    public static au b() {
        return new au().put("&t", "appview");
    }

    /** An event hit. */
    public static au a(String category, String action, String label, Long value) {
        return new au().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
    }

    /** A timing hit. */
    public static au a(String category, Long intervalMs, String name, String label) {
        return new au().put("&t", "timing").put("&utc", category).put("&utt", intervalMs).put("&utv", name).put("&utl", label);
    }

    /** The hit's values. */
    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
