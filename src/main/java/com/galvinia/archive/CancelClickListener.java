package com.galvinia.archive;

import android.view.View;

/**
 * The export panel's Cancel button: closes the panel, ends the detail preview and gives the FPS
 * counter back its place.
 */
class CancelClickListener implements View.OnClickListener {

	final ModelViewFragment page;

	CancelClickListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	/** Undoes what opening the panel did to a hidden extra view: collapsed, overlay hidden. */
	static void restoreExtraView(ModelViewFragment page) {
		if (page.extraView != null && page.extraView.getVisibility() == View.GONE) {
			page.extraView.setVisibility(View.INVISIBLE);
			page.renderer.overlayHidden = false;
		}
	}

	@Override
	public void onClick(View v) {
		page.exportPanel.setVisibility(View.GONE);
		page.renderer.exportPreview = false;
		restoreExtraView(page);
		page.toggleFps(WallpaperHelper.showFps);
		page.renderer.requestRender();
	}
}
