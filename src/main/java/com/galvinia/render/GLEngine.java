package com.galvinia.render;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper engine drawing through a GLSurfaceView that renders into the engine's surface: the view
 * gets the surface callbacks as a callback of the engine's holder; it and its renderer run while
 * the wallpaper is visible, and the view stops with the engine.
 */
public class GLEngine extends WallpaperService.Engine
{
    final GLWallpaperService service;
    protected GLSurfaceView glSurface;
    public GlRenderer renderer;

    public GLEngine(GLWallpaperService service)
    {
        service.super();
        this.service=service;
    }

    class EngineSurfaceView extends GLSurfaceView
    {
        EngineSurfaceView()
        {
            super(service);
        }

        @Override
        public SurfaceHolder getHolder()
        {
            return(getSurfaceHolder());
        }

        void destroy()
        {
            onDetachedFromWindow();
        }
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder)
    {
        super.onCreate(surfaceHolder);

        glSurface=new EngineSurfaceView();
    }

    public void setRenderer(GlRenderer renderer)
    {
        this.renderer=renderer;
        glSurface.setRenderer(renderer);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);

        if (visible) {
            glSurface.onResume();
            renderer.resume();
        } else {
            glSurface.onPause();
            renderer.pause();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ((EngineSurfaceView)glSurface).destroy();
    }
}
