/*
 * A wallpaper engine that, when created, builds the scene, renderer and loader settings and starts
 * loading the scene named in preferences. Loading is driven by the preference listener. A change
 * whose scene name differs from the scene's source reloads settings, starts the load and posts the
 * first poll to the load handler. Becoming visible runs the same check. Touch events reach the
 * renderer only while touch is enabled.
 */
package com.galvinia.archive;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.galvinia.pfrep.PfScene;
import com.galvinia.render.GLEngine;

import java.io.File;

class WallpaperEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences preferences;

    final SceneWallpaperService service;

    /**
     * This mirrors the last value passed to setTouchEventsEnabled, because onTouchEvent checks it
     * before forwarding.
     */
    boolean touchEnabled = false;

    WallpaperEngine(SceneWallpaperService service) {
        super(service);
        this.service = service;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        WallpaperHelper.initPaths(service.getApplicationContext());

        setTouchEventsEnabled(true);
        service.scene = new PfScene(new File(WallpaperHelper.filesDir, "Wall"));
        preferences = service.getSharedPreferences(WallpaperHelper.preferencesName, Context.MODE_PRIVATE);

        // Settings load before renderer init, because init reads the maxGlVersion that
        // loadPreferences sets.
        WallpaperHelper.loadPreferences(preferences, service.scene.loader, service.getBaseContext());

        service.renderer.init(service.getBaseContext(), glSurface, WallpaperHelper.maxGlVersion, null, null);
        try {
            service.scene.loader.init(service.scene, service.getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.renderer.pfScene = service.scene;
        setRenderer(service.renderer);

        service.onSceneInit(service.getApplicationContext());

        service.loadHandler = new SceneLoadHandler(service, service.getApplicationContext());
        // clear and restore the scene name so the listener triggers the first load
        String sceneName = preferences.getString("SceneName", "/buf3d.3ds");
        preferences.edit().putString("SceneName", "").commit();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // This value differs from the empty one just committed, so the newly registered listener
        // receives a change and starts the first load.
        preferences.edit().putString("SceneName", sceneName).commit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        service.scene.loader.releaseBuffers();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes are ignored while a load runs. The load handler registers this listener again
        // once the load ends, so settings are re-checked then.
        if (service.renderer.getScene().isLoading())
            return;
        String sceneName = prefs.getString("SceneName", "/buf3d.3ds");
        if (sceneName.compareTo(service.renderer.getScene().sourceName) != 0) {
            service.renderer.readPreferences(prefs);
            WallpaperHelper.loadPreferences(prefs, service.renderer.getScene().loader, service.getBaseContext());
            service.renderer.loadPfRep(service.getBaseContext(), sceneName);
            service.loadHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void setTouchEventsEnabled(boolean enabled) {
        super.setTouchEventsEnabled(enabled);
        touchEnabled = enabled;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (touchEnabled)
            service.renderer.onTouchEvent(event);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            onSharedPreferenceChanged(preferences, "SceneName");
        }
    }
}
