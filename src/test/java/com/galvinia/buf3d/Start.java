package com.galvinia.buf3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinia.archive.SceneGLSurfaceView;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrepdlg.PfRepView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start (README: ./start [model file]): runs the app in its host, Robolectric, doing the
 * host's part only. A device with GL ES 2.0 starts Buf3DActivity (with a VIEW intent when a model
 * file is given), its GL thread calls the renderer's callbacks, the main looper runs until the load
 * has ended, then what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The device's GL: every call does nothing and answers 0. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
				}
			});

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("buf3d.model", new File(args[0]).getAbsolutePath());
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		String model = System.getProperty("buf3d.model", "");
		System.out.print("\n" + screen(start(model.isEmpty() ? null : new File(model))));
	}

	/** Starts the app as the system does, with a VIEW intent for the model file when there is one. */
	public static Buf3DActivity start(File model) {
		Context app = RuntimeEnvironment.getApplication();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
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

	/** Runs the main looper, with a frame drawn each turn, until no load runs for a few turns. */
	public static void settle(Activity activity) {
		PfRepView renderer = renderer(activity);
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
		PfRepView renderer = renderer(activity);
		PfScene scene = renderer.pfScene;
		if (scene != null)
			out.append("\nscene: ").append(scene.sourceName).append(", groups ").append(scene.groupCount)
					.append(", parts ").append(scene.partTotal).append(", faces ").append(scene.weightedCountX)
					.append(", vertices ").append(scene.weightedCountW).append(", size ").append(scene.boxSize)
					.append(", shown: group ").append(renderer.fileIndex).append(" step ").append(renderer.partIndex)
					.append(" parts ").append((int) renderer.rangeStart).append("..").append((int) renderer.rangeEnd)
					.append(scene.loaderDialog.errorMessage.isEmpty() ? "" : ", error: " + scene.loaderDialog.errorMessage);
		return out.append('\n').toString();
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
