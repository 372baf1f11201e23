/*
 * Spinner handler that switches the shown file. The item id becomes the file index passed to
 * renderer.showFile, with -1 for step, start and part. A programmatic right-step click then runs
 * that button's tap path, and focus goes back to the GL view.
 */
package com.galvinia.archive;

import android.view.View;
import android.widget.AdapterView;

class PartSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	final ModelViewFragment page;

	PartSpinnerSelectListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		if (parent.getTag() != null) {
			// A set tag marks one selection to skip
			parent.setTag(null);
		} else {
			// The long id is narrowed to int, so ids outside the int range would wrap.
			page.renderer.showFile((int) id, -1, -1, -1);
			page.rightStepButton.performClick();
			page.glView.requestFocus();
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
