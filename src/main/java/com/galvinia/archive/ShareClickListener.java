package com.galvinia.archive;

import android.view.View;

class ShareClickListener implements View.OnClickListener {

	final ModelViewFragment page;
	
	ShareClickListener(ModelViewFragment modelViewFragment) {this.page = modelViewFragment;}
	
	@Override
	public void onClick(View v) {
		// Opens the market page with the page's context.
		WallpaperHelper.openMarketPage(page.context);

	}

}
