package com.galvinia.buf3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinia.archive.SceneGLSurfaceView;
import com.galvinia.archive.WallpaperHelper;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrepdlg.PfRepView;
import com.galvinia.render.GLEngine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start (README: ./start [model file]): runs the app in its host, Robolectric, doing the
 * host's part only. A device with GL ES 2.0 starts Buf3DActivity (with a VIEW intent when a model
 * file is given), its GL thread calls the renderer's callbacks, the main looper runs until the load
 * has ended and a preview asked for is uploaded to the models server's FTP side, then what the
 * screen shows is printed. With --wallpaper it starts the live wallpaper instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The device's GL: every call does nothing and answers 0. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
				}
			});

	public static void main(String[] args) {
		boolean wallpaper = args.length > 0 && args[0].equals("--wallpaper");
		if (args.length > (wallpaper ? 1 : 0))
			System.setProperty("buf3d.model", new File(args[args.length - 1]).getAbsolutePath());
		Result result = new JUnitCore().run(Request.method(Start.class, wallpaper ? "runWallpaper" : "run"));
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException, InterruptedException {
		String model = System.getProperty("buf3d.model", "");
		FakeFtpServer ftp = startFtp();
		Buf3DActivity activity = start(model.isEmpty() ? null : new File(model));
		awaitPreview(activity);
		System.out.print("\n" + screen(activity) + "uploaded:");
		for (int i = 0; i < 2048; i++)
			for (Object name : ftp.getFileSystem().listNames("/" + i))
				System.out.print(" /" + i + "/" + name);
		System.out.println();
		ftp.stop();
	}

	@Test
	public void runWallpaper() {
		String model = System.getProperty("buf3d.model", "");
		PfRepView renderer = (PfRepView) ((GLEngine) startWallpaper(model.isEmpty() ? null : new File(model))).renderer;
		System.out.print("\nwallpaper:" + scene(renderer) + "\n");
	}

	/** Starts the app as the system does, with a VIEW intent for the model file when there is one. */
	public static Buf3DActivity start(File model) {
		Context app = device();
		Intent intent = model == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(model));
		intent.setClass(app, Buf3DActivity.class);
		Buf3DActivity activity = Robolectric.buildActivity(Buf3DActivity.class, intent).setup().get();
		PfRepView renderer = renderer(activity);
		View view = find(activity.getWindow().getDecorView(), SceneGLSurfaceView.class);
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
		settle(activity);
		return activity;
	}

	/** A device with GL ES 2.0. */
	static Context device() {
		Context app = RuntimeEnvironment.getApplication();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		return app;
	}

	/**
	 * Starts the live wallpaper as the system does: the service makes its engine, which is created
	 * on its surface holder, gets its surface and becomes visible; the renderer's GL callbacks are
	 * called as the GL thread would, and frames drawn until the load has ended. The model file,
	 * when given, is the viewer's choice in the wallpaper's preferences.
	 */
	public static WallpaperService.Engine startWallpaper(File model) {
		Context app = device();
		if (model != null)
			app.getSharedPreferences(WallpaperHelper.preferencesName, Context.MODE_PRIVATE).edit().putString("SceneName", Uri.fromFile(model).toString()).commit();
		WallpaperService.Engine engine = Robolectric.setupService(Buf3DWallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		PfRepView renderer = (PfRepView) ((GLEngine) engine).renderer;
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 480, 800);
		settle(renderer);
		return engine;
	}

	/**
	 * The models server's FTP side on this machine, at the port the code calls (21): its user, and
	 * in memory the previews tree /0 to /2047 that uploads go to.
	 */
	public static FakeFtpServer startFtp() throws IOException {
		new ServerSocket(21).close(); // a taken port fails here; the server would wait for ever
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(21);
		server.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
		server.setFileSystem(new UnixFakeFileSystem());
		for (int i = 0; i < 2048; i++)
			server.getFileSystem().add(new DirectoryEntry("/" + i));
		server.start();
		return server;
	}

	/**
	 * Draws frames in real time until a preview asked for (the viewer takes one of each new model
	 * once its view is at rest) has been saved, then waits for its upload.
	 */
	public static void awaitPreview(Activity activity) throws InterruptedException {
		PfRepView renderer = renderer(activity);
		for (long end = System.currentTimeMillis() + 20000; renderer.captureRequest.get() != 0 && System.currentTimeMillis() < end;) {
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			renderer.onDrawFrame(GL);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("ftpPreview"))
				thread.join(20000);
	}

	/** Runs the main looper, with a frame drawn each turn, until no load runs for a few turns. */
	public static void settle(Activity activity) {
		settle(renderer(activity));
	}

	public static void settle(PfRepView renderer) {
		long deadline = System.currentTimeMillis() + 60000;
		for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < deadline;) {
			PfScene scene = renderer.pfScene;
			boolean loading = scene != null && scene.isLoading();
			quiet = loading ? 0 : quiet + 1;
			if (loading)
				sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			renderer.onDrawFrame(GL);
		}
	}

	/** The viewer's renderer, found through its GL view. */
	public static PfRepView renderer(Activity activity) {
		return find(activity.getWindow().getDecorView(), SceneGLSurfaceView.class).renderer;
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** What the screen shows: visible texts, the latest toast and dialog, the scene's figures. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("screen:").append(texts(activity.getWindow().getDecorView()));
		out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			out.append("\ndialog:").append(texts(dialog.getWindow().getDecorView()));
		return out.append(scene(renderer(activity))).append('\n').toString();
	}

	/** The scene's figures and what the renderer shows of it. */
	static String scene(PfRepView renderer) {
		StringBuilder out = new StringBuilder();
		PfScene scene = renderer.pfScene;
		if (scene != null)
			out.append("\nscene: ").append(scene.sourceName).append(", groups ").append(scene.groupCount)
					.append(", parts ").append(scene.meshCount).append(", faces ").append(scene.sceneTriangles)
					.append(", vertices ").append(scene.sceneVertices).append(", size ").append(scene.boxSize)
					.append(", shown: group ").append(renderer.fileIndex).append(" step ").append(renderer.partIndex)
					.append(" parts ").append((int) renderer.rangeStart).append("..").append((int) renderer.rangeEnd)
					.append(scene.loader.errorMessage.isEmpty() ? "" : ", error: " + scene.loader.errorMessage);
		return out.toString();
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0)
			out.append(" [").append(((TextView) view).getText()).append(']');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
