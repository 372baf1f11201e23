/*
 * Click handler for the banner; it opens the market page through WallpaperHelper, using the
 * activity's base context.
 */
package com.galvinia.buf3d;

import android.view.View;

import com.galvinia.archive.WallpaperHelper;

class BannerClickListener implements View.OnClickListener {

	final Buf3DActivity activity;
	
	BannerClickListener(Buf3DActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		WallpaperHelper.openMarketPage(activity.getBaseContext());
	}
}
