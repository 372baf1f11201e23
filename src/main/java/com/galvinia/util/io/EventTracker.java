package com.galvinia.util.io;

import android.content.Context;

public interface EventTracker {

    public void init(Context context);

    public void logPage(String name);

    /**
     * The logEvent overloads take the same values in different orders, so match the order of the
     * chosen overload.
     */
    public void logEvent(String event, long value, String action, String category);

    public void logEvent(String name, String action, String category,  long value);

    public void logEvent(String name, String action, String category,  Long value);

    public void pause(Context context);

    public void resume(Context context);
}
