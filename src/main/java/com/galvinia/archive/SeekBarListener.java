package com.galvinia.archive;

import android.widget.SeekBar;

/**
 * The export panel's detail bar: a move by the user previews the model at that detail (the
 * renderer's tolerance, 0..1).
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final ModelViewFragment page;

	SeekBarListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The panel sets the bar itself when it opens, with the preview off.
		if (fromUser) {
			page.renderer.exportPreview = true;
			page.renderer.setTolerance(progress / (float) seekBar.getMax());
			page.renderer.requestRender();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
