/*
 * Declares the hooks the app calls to report usage: setup with a Context, page views, timed and
 * valued events, and activity start and stop, with implementations choosing where data goes.
 */
package com.galvinia.util.io;

import android.content.Context;

public interface EventTracker {

    public void init(Context context);

    public void logPage(String name);

    /** A timing: the first overload; the others log an event. */
    public void logEvent(String category, long intervalMs, String name, String label);

    public void logEvent(String category, String action, String label,  long value);

    /**
     * A null value can only match this boxed overload.
     */
    public void logEvent(String category, String action, String label,  Long value);

    public void activityStop(Context context);

    public void activityStart(Context context);
}
