/*
 * MainActivity subclass that supplies Google Analytics logging and a clickable banner view. init
 * creates the tracker that every log method sends through, so init must run before any logPage or
 * logEvent call. getContentView inflates the banner layout, sizes it to 50 density-independent
 * pixels, and publishes that pixel height in WallpaperHelper.bannerHeight.
 */
package com.galvinia.buf3d;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvinia.archive.MainActivity;
import com.galvinia.archive.WallpaperHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class Buf3DActivity extends MainActivity {

	Tracker tracker;
	LinearLayout	bannerLayout;

	@Override
	public void init(Context context) {
		// initialize Google Analytics
		tracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
	}

	@Override
	public void logPage(String page) {
		// tracker.set stores the screen name on the tracker, so later hits sent through it carry
		// this page as well, not only the app view below.
		tracker.set("&cd", page);
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void logEvent(String category, long intervalMs, String name,
			String label) {
		// This overload sends a timing hit; the two logEvent overloads below send event hits.
		tracker.send(MapBuilder.createTiming(category, intervalMs, name, label).build());
	}

	@Override
	public void logEvent(String category, String action, String label, long value) {
		tracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

	@Override
	public void logEvent(String category, String action, String label, Long eventValue) {
		// Unboxing eventValue throws NullPointerException when it is null.
		logEvent(category, action, label, eventValue.longValue());
	}

	@Override
	public void activityStop(Context context) {
		EasyTracker.getInstance(context).activityStop(this);
	}

	@Override
	public void activityStart(Context context) {
		EasyTracker.getInstance(context).activityStart(this);
	}

	@Override
	protected View getContentView() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, density 1.5 gives round(75.0) = 75 pixels, and density 2.625 gives
		// round(131.25) = 131.
		int autoHeight = Math.round(50 * metrics.density);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, autoHeight);
		// The layout is inflated with no parent, so the params set below are what decide its size
		// once it is attached.
		bannerLayout = (LinearLayout) RelativeLayout.inflate(this,
				R.layout.bufregister2, null);
		bannerLayout.setVisibility(View.VISIBLE);
		bannerLayout.setEnabled(true);
		bannerLayout.setOnClickListener(
				new BannerClickListener(this));

		bannerLayout.setLayoutParams(params);
		// Stored as pixels, not dp, so readers get the same rounded value the banner uses.
		WallpaperHelper.bannerHeight = autoHeight;
		return bannerLayout;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
    }

}
