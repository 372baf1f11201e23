package com.galvinia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.galvinia.buf3d.Buf3DWallpaperService;
import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.Start;
import com.galvinia.pfrepdlg.PfRepView;
import com.galvinia.render.GLEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The live wallpaper: chosen from the viewer, then run by the system. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File model;

	@Before
	public void writeModel() throws Exception {
		model = folder.newFile("tet.obj");
		Files.write(model.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nf 1 2 3\nf 1 2 4\nf 1 3 4\nf 2 3 4\n".getBytes("UTF-8"));
	}

	/** Draws frames until the camera has come to rest and the model shows in full detail. */
	static void rest(PfRepView renderer) {
		for (long end = System.currentTimeMillis() + 20000; (renderer.motionFrames() > 0 || renderer.animationFrames() > 0
				|| renderer.tolerance < 1.0f) && System.currentTimeMillis() < end;)
			Start.settle(renderer);
		// The frame that raised the tolerance to full detail was still drawn below it: one more
		// frame is drawn at full detail, as the GL thread draws it next.
		renderer.onDrawFrame(Start.GL);
	}

	@Test
	public void theViewersItemChoosesTheModelAndItsLookForTheWallpaper() throws Exception {
		MainActivity activity = Start.start(model);
		ViewerTest.select(activity, StringIds.menu_enableFullWire);
		ViewerTest.select(activity, StringIds.menu_wallpaper);
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("Choose the 3D wallpaper in the list", ShadowToast.getTextOfLatestToast());
		// The chooser lists the service the manifest declares, with its description.
		PackageManager packages = activity.getPackageManager();
		List<ResolveInfo> found = packages.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(Buf3DWallpaperService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		assertTrue(new WallpaperInfo(activity, found.get(0)).loadDescription(packages).length() > 0);
		// Chosen there, the wallpaper draws the viewer's model as the viewer showed it.
		PfRepView wallpaper = (PfRepView) ((GLEngine) Start.startWallpaper(null)).renderer;
		rest(wallpaper);
		assertEquals(Uri.fromFile(model).toString(), wallpaper.pfScene.sourceName);
		assertEquals(3, wallpaper.getWireFrameMode());
		assertEquals(4, wallpaper.drawnTriangles);
	}

	@Test
	public void aPollPendingAfterTheServiceIsGoneDoesNothing() {
		SceneWallpaperService service = new SceneWallpaperService();
		SceneLoadHandler polls = new SceneLoadHandler(service, RuntimeEnvironment.getApplication());
		polls.sendEmptyMessageDelayed(0, 250);
		// The service destroyed, the system lets it go.
		WeakReference<SceneWallpaperService> gone = new WeakReference<SceneWallpaperService>(service);
		service = null;
		for (int i = 0; i < 20 && gone.get() != null; i++)
			System.gc();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertFalse(polls.hasMessages(0));
	}

	@Test
	public void theWallpaperTurnsWithTouchesAndPausesWhileHidden() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		GLEngine engine = (GLEngine) Start.startWallpaper(model);
		PfRepView renderer = (PfRepView) engine.renderer;
		rest(renderer);
		float[] eye = renderer.eyePosition.clone();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 100, 0));
		Start.settle(renderer);
		assertNotEquals(eye[0], renderer.eyePosition[0], 0.001f);
		// The gyroscope type follows the device's turns while the wallpaper shows.
		renderer.setAnimationType(3);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		engine.onVisibilityChanged(false);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		engine.onVisibilityChanged(true);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
	}
}
