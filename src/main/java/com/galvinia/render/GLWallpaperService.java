package com.galvinia.render;

import android.service.wallpaper.WallpaperService;

/**
 * A live wallpaper whose engines (GLEngine) draw with OpenGL.
 */
public abstract class GLWallpaperService extends WallpaperService
{
}
