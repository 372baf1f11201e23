package com.galvinia.render;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class GlContextFactory implements GLSurfaceView.EGLContextFactory {
  final GlRenderer renderer;
  GlContextFactory(GlRenderer renderer) {
    this.renderer = renderer;
  }
  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay display,
      EGLConfig config) {
    EGLContext ec = null;
    // Start with the renderer's requested version and fall back to lower ones.
    int[] contextAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE};
    // Tries major version glVersion/10 down to 1, so 31 starts at 3. The i-- also runs after a
    // successful attempt, so i+1 is the created version.
    int i = renderer.glVersion / 10;
    for (; i > 0 && (ec == null || ec == EGL10.EGL_NO_CONTEXT); i--) {
      // values of EGL10.EGL_NO_CONTEXT indicates error, continue to try lower versions on error.
      contextAttrs[1] = i;
      ec = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
          contextAttrs);
    }
    // Remember the version that was created.
    renderer.glVersion = (i + 1) * 10;
    // If every attempt fails, this is EGL_NO_CONTEXT and glVersion becomes 10. Below 10, nothing
    // is tried and null is returned.
    return ec;
  }
  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display,
      EGLContext context) {
    egl.eglDestroyContext(display, context);
  }
}
