package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's activity tracker (obfuscated name p): a plain stand-in
 * that writes the activity's stop (a) and start (b) to the log.
 */
public class p {
    static p instance;

    /** The shared instance. */
    public static synchronized p a(Context context) {
        if (instance == null) {
            instance = new p();
        }
        return instance;
    }

    /** The activity stops being shown. */
    public void a(Activity activity) {
        Log.d("Analytics", "stop " + activity.getClass().getSimpleName());
    }

    /** The activity is shown. */
    public void b(Activity activity) {
        Log.d("Analytics", "start " + activity.getClass().getSimpleName());
    }
}
