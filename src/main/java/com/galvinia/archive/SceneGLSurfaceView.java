/*
 * A GL surface view that lets a PfRepView renderer handle key, touch and trackball events first.
 * It falls back to the view's default handling when there is no renderer or the renderer returns
 * false. Pause and resume reach the renderer after the view's own handling. The renderer must be
 * installed through setRenderer, which stores it for event routing, attaches this view and passes
 * it to GLSurfaceView.
 */
package com.galvinia.archive;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.galvinia.pfrepdlg.PfRepView;

public class SceneGLSurfaceView extends GLSurfaceView {

	/**
	 * This is null until setRenderer runs, and every forwarding method checks it first.
	 */
	public PfRepView renderer;

	public SceneGLSurfaceView(Context context) {
		super(context);
		if (!isInEditMode())
			setFocusableInTouchMode(true);
	}

	@Override
	public SurfaceHolder getHolder() {
		return super.getHolder();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ((renderer != null && renderer.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event));
    }

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return ((renderer != null && renderer.onKeyLongPress(keyCode, event)) || super.onKeyLongPress(keyCode, event));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return ((renderer != null && renderer.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (renderer != null) renderer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (renderer != null) renderer.resume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return ((renderer != null && renderer.onTouchEvent(event)) || super.onTouchEvent(event));
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return ((renderer != null && renderer.onTrackballEvent(event)) || super.onTrackballEvent(event));
	}

	/**
	 * attachView runs before GLSurfaceView.setRenderer, which may only be called once per view.
	 */
	public void setRenderer(PfRepView renderer) {
		this.renderer = renderer;
		if (this.renderer != null) this.renderer.attachView(this);
		super.setRenderer(this.renderer);
	}
}
