/*
 * Wallpaper service subclass that reports scene events to Google Analytics. onSceneInit creates
 * the tracker, and logEvent sends each event through it. onSceneInit therefore has to run before
 * the first logEvent call.
 */
package com.galvinia.buf3d;

import android.content.Context;

import com.galvinia.archive.SceneWallpaperService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class Buf3DWallpaperService extends SceneWallpaperService {

	Tracker tracker;

	@Override
	public void onSceneInit(Context context) {
		// initialize Google Analytics
		tracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
	}

	@Override
	public void logEvent(String category, String action, String label,
			long value) {
		// Each call sends one event hit built from the four arguments.
		tracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

}
