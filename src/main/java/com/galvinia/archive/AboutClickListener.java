package com.galvinia.archive;

import android.view.View;

class AboutClickListener implements View.OnClickListener {

	final ModelViewFragment page;
	
	AboutClickListener(ModelViewFragment modelViewFragment) {this.page = modelViewFragment;}
	
	@Override
	public void onClick(View v) {
		// Opens the market page with the page's context.
		WallpaperHelper.openMarketPage(page.context);

	}

}
