package com.galvinia.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.TriMesh;
import com.galvinia.pfrepdlg.PfRepView;
import com.galvinia.util.math.MatrixUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The default scene loaded as the viewer loads it, then drawn through the GL callbacks as the GL
// thread calls them (GL itself reaches no GPU here).
@RunWith(RobolectricTestRunner.class)
public class PfRepViewTest {

    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (p, m, a) -> m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false : null);
    PfRepView view;
    PfScene scene;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WallpaperHelper.initPaths(ctx);
        WallpaperHelper.maxGlVersion = 30;
        scene = new PfScene(new File(WallpaperHelper.filesDir, "Buf"));
        WallpaperHelper.loadPreferences(PreferenceManager.getDefaultSharedPreferences(ctx), scene.loader, ctx);
        scene.loader.init(scene, ctx);
        view = new PfRepView();
        view.init(ctx, null, 30, null, null);
        view.readPreferences(PreferenceManager.getDefaultSharedPreferences(ctx));
        view.pfScene = scene;
        view.loadPfRep(ctx, "/buf3d.3ds");
        for (int i = 0; i < 600 && scene.isLoading(); i++) Thread.sleep(50);
        view.onSurfaceCreated(gl, null);
        view.onSurfaceChanged(gl, 800, 480);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) view.onDrawFrame(gl);
    }

    // First frames prepare the scene; then it is drawn, the fit frames it, and stereo draws it once per eye
    @Test
    public void loadedSceneIsDrawnFittedAndDrawnPerEye() {
        view.showFile(0, -1, -1, -1, true, 0.0f);
        frames(4);
        assertTrue(scene.opaqueMeshes.length + scene.translucentMeshes.length > 0);
        int mono = view.drawnTriangles;
        assertEquals(12, mono); // the default scene is one box
        // the step window after showFile: the whole first group, every instance visible
        assertEquals(scene.partRanges[0][1], view.rangeStart, 0);
        assertEquals(scene.partRanges[0][2], view.rangeEnd, 0);
        int visible = 0;
        for (TriMesh m = scene.partHead; m != null; m = m.next) visible += m.visibleOpaqueCount + m.visibleTranslucentCount;
        assertEquals(scene.renderData.getCount(), visible);

        // the fit: every corner of the scene's box ends inside the view, one of them near its edge
        view.fitView();
        float[] box = scene.getBounds();
        float[] m = new float[16], look = new float[16], proj = new float[16];
        view.computeViewMatrix(proj, 0, true);
        MatrixUtil.setLookAt(look, 0, view.eyeTarget[0], view.eyeTarget[1], view.eyeTarget[2], view.lookAtTarget[0], view.lookAtTarget[1], view.lookAtTarget[2], 0, 1, 0);
        MatrixUtil.multiply(m, 0, look, 0, proj, 0);
        float edge = 0;
        for (int c = 0; c < 8; c++) {
            float x = box[(c & 1) != 0 ? 4 : 0], y = box[(c & 2) != 0 ? 5 : 1], z = box[(c & 4) != 0 ? 6 : 2];
            float w = m[3] * x + m[7] * y + m[11] * z + m[15];
            float px = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w, py = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
            assertTrue(Math.abs(px) <= 1.001f && Math.abs(py) <= 1.001f);
            edge = Math.max(edge, Math.max(Math.abs(px), Math.abs(py)));
        }
        assertTrue(edge > 0.9f);

        // stereo: half-width eye views, every batch drawn once per eye
        view.setStereoMode(true);
        frames(4);
        assertEquals(400, view.viewport[2]);
        assertEquals(2 * mono, view.drawnTriangles);
    }

    // A mesh whose index list outgrows the scratch buffer, as a big model's does on a device with
    // little memory: the frames still end, each drawing what fits
    @Test
    public void framesEndWhenTheIndexListOutgrowsTheScratch() throws Exception {
        // room for 4 of the box's 12 triangles, past the 192 spare bytes
        ByteBuffer scratch = ByteBuffer.allocateDirect(192 + 24).order(ByteOrder.nativeOrder());
        scene.loader.polyBuffer = scratch;
        scene.loader.shortBuffer = scratch.asShortBuffer();
        scene.loader.intBuffer = scratch.asIntBuffer();
        view.showFile(0, -1, -1, -1, true, 0.0f);
        Thread glThread = new Thread(() -> frames(4));
        glThread.setDaemon(true);
        glThread.start();
        glThread.join(10000);
        assertFalse(glThread.isAlive());
        assertTrue(view.drawnTriangles > 0);
    }
}
