package com.galvinia.buf3d;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvinia.archive.MainActivity;
import com.galvinia.archive.WallpaperHelper;
import com.google.a.a.a.ao;
import com.google.a.a.a.au;
import com.google.a.a.a.bh;
import com.google.a.a.a.p;

/**
 * Wires page and event logging through tracker and supplies a 50 dp banner as content view. init
 * must run before any log call, or tracker is still null.
 */
public class Buf3DActivity extends MainActivity {

	bh tracker;
	LinearLayout	bannerLayout;

	@Override
	public void init(Context context) {
		// initialize Google Analytics
		tracker = ao.a(context).a("UA-00000000-0");
	}

	@Override
	public void logPage(String page) {
		tracker.a("&cd", page);
		tracker.a(au.b().a());
	}

	@Override
	public void logEvent(String eventName, long eventValue, String category,
			String action) {
		tracker.a(au.a(eventName, eventValue, category, action).a());
	}

	@Override
	public void logEvent(String category, String action, String label, long value) {
		tracker.a(au.a(category, action, label, value).a());
	}

	@Override
	public void logEvent(String category, String action, String label, Long eventValue) {
		// Unboxing means a null eventValue throws NullPointerException.
		logEvent(category, action, label, eventValue.longValue());
	}

	@Override
	public void pause(Context context) {
		p.a(context).a(this);
	}

	@Override
	public void resume(Context context) {
		p.a(context).b(this);
	}

	@Override
	protected View getContentView() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// dp to pixels: density 2.0 gives 100 px, and 1.5 gives 75 after rounding.
		int autoHeight = Math.round(50 * metrics.density);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, autoHeight);
		// With a null root the layout's own layout_ attributes are dropped, so params are set
		// below.
		bannerLayout = (LinearLayout) RelativeLayout.inflate(this,
				R.layout.bufregister2, null);
		bannerLayout.setVisibility(View.VISIBLE);
		bannerLayout.setEnabled(true);
		bannerLayout.setOnClickListener(
				new BannerClickListener(this));

		bannerLayout.setLayoutParams(params);
		// percentMemory receives the banner height in pixels.
		WallpaperHelper.percentMemory = autoHeight;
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
