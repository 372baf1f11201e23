package com.galvinia.render;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper engine drawing through a GLSurfaceView that renders into the engine's surface: the
 * surface callbacks are handed on to it, it runs while visible and stops with the engine.
 */
public class GLEngine extends WallpaperService.Engine
{
    final GLWallpaperService service;
    protected GLSurfaceView glSurface;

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

    public void setRenderer(GLSurfaceView.Renderer renderer)
    {
        glSurface.setRenderer(renderer);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);

        if (visible) glSurface.onResume();
        else glSurface.onPause();
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder)
    {
        super.onSurfaceCreated(holder);
        glSurface.surfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder,int format,int width,int height)
    {
        super.onSurfaceChanged(holder,format,width,height);
        glSurface.surfaceChanged(holder,format,width,height);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder)
    {
        super.onSurfaceDestroyed(holder);
        glSurface.surfaceDestroyed(holder);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ((EngineSurfaceView)glSurface).destroy();
    }
}
