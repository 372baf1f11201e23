package com.galvinia.buf3d;

import android.content.Context;

import com.galvinia.archive.SceneWallpaperService;
import com.google.a.a.a.ao;
import com.google.a.a.a.au;
import com.google.a.a.a.bh;

/**
 * onSceneInit must run before logEvent, or tracker is still null.
 */
public class Buf3DWallpaperService extends SceneWallpaperService {

	bh tracker;

	@Override
	public void onSceneInit(Context context) {
		// initialize Google Analytics
		tracker = ao.a(context).a("UA-00000000-0");
	}

	@Override
	public void logEvent(String category, String action, String label,
			long value) {
		tracker.a(au.a(category, action, label, value).a());
	}

}
