/*
 * Polls a scene load through its Looper's queue, reposting itself every 250 ms while the scene is
 * still loading. When loading ends, it logs the outcome with the elapsed time, shows the loaded
 * file and requests a redraw. It then re-enables touch and the preference listener on the engine.
 * The service is held weakly, so queued polls do not keep it alive.
 */
package com.galvinia.archive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

public class SceneLoadHandler extends Handler {

    private final WeakReference serviceRef;
    SharedPreferences preferences;

    public SceneLoadHandler(SceneWallpaperService service, Context context) {
        serviceRef = new WeakReference(service);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void handleMessage(Message msg) {
        SceneWallpaperService service = ((SceneWallpaperService) serviceRef.get());
        // A service destroyed and collected leaves its pending polls nothing to do.
        if (service == null)
            return;
        if (service.scene.isLoading()) {
            this.sendEmptyMessageDelayed(0, 250);
        } else {
            long msElapsed = System.currentTimeMillis() - service.scene.loader.startTime;

            // A non-empty loader error message is logged as the action in place of the loader
            // name.
            if (service.scene.loader.errorMessage.length() != 0) {
                service.logEvent("Wpp", service.scene.loader.errorMessage, service.scene.sourceName, msElapsed);
            } else {
                service.logEvent("Wpp", "WModelLoader", service.scene.sourceName, msElapsed);
            }
            // Other queued polls are removed so the completion steps do not run again for the same
            // load.
            removeMessages(0);
            service.renderer.showFile(0, -1, -1, -1);
            service.renderer.requestRedraw();
            service.engine.setTouchEventsEnabled(true);
            service.engine.preferences.registerOnSharedPreferenceChangeListener(service.engine);
        }
        super.handleMessage(msg);
    }
}
