/*
 * A live wallpaper service that holds the state shared by its engine and load handler: the scene,
 * the renderer, the engine and the load handler. Each onCreateEngine call replaces the stored
 * engine with a new one. logEvent and onSceneInit are empty, so calls to them have no effect here.
 */
package com.galvinia.archive;

import android.content.Context;
import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;

import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrepdlg.PfRepView;
import com.galvinia.render.GLWallpaperService;

public class SceneWallpaperService extends GLWallpaperService {

    PfScene scene;

    final PfRepView renderer = new PfRepView();

    WallpaperEngine engine;

    SceneLoadHandler loadHandler;

    boolean initialized = false;

    String sceneName = "";

    @Override
    public WallpaperService.Engine onCreateEngine() {
        engine = new WallpaperEngine(this);
        return engine;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void logEvent(String category, String action, String label, long l) {
    }

    public void onSceneInit(Context applicationContext) {
    }
}
