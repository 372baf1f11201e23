package com.galvinia.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The camera and viewport rules of the renderer base, driven as the GL thread and the
// view drive them.
@RunWith(RobolectricTestRunner.class)
public class GlRendererTest {

    static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
    }

    static Object zero(Class<?> t) {
        return t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : t == float.class ? (Object) 0.0f : null;
    }

    final GL10 gl = fake(GL10.class, (p, m, a) -> zero(m.getReturnType()));
    GlRenderer renderer;

    @Before
    public void setUp() {
        renderer = new GlRenderer() {};
        renderer.init(RuntimeEnvironment.getApplication(), null, 20, null);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 400);
        renderer.moveTargetTo(0, 0, 0, 0);
        renderer.moveEyeTo(0, 0, 10, 0);
    }

    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 10, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // A drag across half the view's long side turns the eye 90° about the target; a pinch to twice
    // the span halves its distance; the frame then shows the camera there and counts it as moving
    @Test
    public void orbitAndZoomByTouch() {
        renderer.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        renderer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 200));
        assertArrayEquals(new float[] {-10, 0, 0}, new float[] {renderer.eyeTarget[0], renderer.eyeTarget[1], renderer.eyeTarget[2]}, 1e-3f);

        renderer.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 500, 200, 600, 200));
        renderer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 200, 600, 200));
        renderer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 450, 200, 650, 200));
        renderer.onDrawFrame(gl);
        assertEquals(5.0f, VectorMath.length(renderer.eyePosition, 0), 1e-3f);
        assertEquals(-5.0f, renderer.eyePosition[0], 1e-3f);
        assertTrue(renderer.motionFrames() > 0);

        renderer.onTouchEvent(touch(MotionEvent.ACTION_UP, 450, 200));
        renderer.onDrawFrame(gl);
        assertEquals(0, renderer.motionFrames());
    }

    // Dragging far down stops the eye just short of straight above the target
    @Test
    public void orbitStopsShortOfThePole() {
        renderer.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 0));
        renderer.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 1000));
        assertEquals(Math.sin(Math.toRadians(89)), renderer.eyeTarget[1] / 10.0, 1e-4);
    }

    // The zoom key steps the eye 0.9× nearer every 300 ms until it is let go
    @Test
    public void zoomKeyRepeatsUntilReleased() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN);
        renderer.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, down);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9.0f, renderer.eyeTarget[2], 1e-3f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(8.1f, renderer.eyeTarget[2], 1e-3f);
        renderer.onKeyUp(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(8.1f, renderer.eyeTarget[2], 1e-3f);
    }

    // The look-at point projects to the middle of the view, in mono and in each stereo half
    @Test
    public void projectionAndStereoViewports() {
        renderer.setSceneBounds(-1, -1, -1, 1, 1, 1);
        renderer.onDrawFrame(gl);
        assertArrayEquals(new int[] {0, 0, 800, 400}, renderer.viewport);
        assertEquals(2.0f, renderer.aspectRatio, 1e-6f);
        float[] clip = project(new float[] {0, 0, 0});
        assertEquals(0.0f, clip[0], 1e-5f);
        assertEquals(0.0f, clip[1], 1e-5f);
        assertTrue(clip[2] > -1 && clip[2] < 1);
        // A point at the edge of the vertical field of view lands on the top edge
        float top = (float) Math.tan(Math.toRadians(22.5)) * 10;
        assertEquals(1.0f, project(new float[] {0, top, 0})[1], 1e-4f);

        renderer.setStereoMode(true);
        renderer.onDrawFrame(gl);
        assertArrayEquals(new int[] {0, 0, 400, 400}, renderer.viewport);
        assertEquals(1.0f, renderer.aspectRatio, 1e-6f);
        assertEquals(1.0f, project(new float[] {top, 0, 0})[0], 1e-4f);
        renderer.setStereoMode(false);
        assertEquals(800, renderer.viewport[2]);
    }

    float[] project(float[] p) {
        float[] view = new float[16], m = new float[16], out = new float[4];
        MatrixUtil.setLookAt(view, 0, renderer.eyePosition[0], renderer.eyePosition[1], renderer.eyePosition[2], 0, 0, 0, 0, 1, 0);
        MatrixUtil.multiply(m, 0, view, 0, renderer.projMatrix, 0);
        for (int r = 0; r < 4; r++) out[r] = m[r] * p[0] + m[4 + r] * p[1] + m[8 + r] * p[2] + m[12 + r];
        return new float[] {out[0] / out[3], out[1] / out[3], out[2] / out[3]};
    }
}
