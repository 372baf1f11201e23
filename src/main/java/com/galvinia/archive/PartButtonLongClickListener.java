/*
 * Long-press handler for the four step and part buttons. It makes larger jumps than a tap by
 * calling renderer.showFile with the current file index, the current range start and a chosen step
 * or part. It then refreshes the part list and requests a render.
 */
package com.galvinia.archive;

import android.view.View;

class PartButtonLongClickListener implements View.OnLongClickListener {

	final ModelViewFragment page;

	PartButtonLongClickListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		int group, start;
		group = page.renderer.fileIndex;
		start = (int) page.renderer.rangeStart;
		if (v == page.leftStepButton) {
			page.renderer.showFile(group, 1, start, -1);
		} else if (v == page.rightStepButton) {
			// Integer.MAX_VALUE, the largest int, is the counterpart of step 1 on the left button.
			page.renderer.showFile(group, Integer.MAX_VALUE, start, -1);
		} else if (v == page.leftPartButton) {
			if (page.renderer.partIndex == 1) {
				// The first step has no previous step
				page.renderer.showFile(group, page.renderer.partIndex, start,
						(int) page.renderer.rangeStart + 1);
			} else {
				// The next call reads renderer.partIndex after this call changed it, so keep this
				// order.
				page.renderer.showFile(group, page.renderer.partIndex - 1, start, -1);
				page.renderer.showFile(group, page.renderer.partIndex, start,
						(int) page.renderer.rangeEnd + 1);
			}
		} else if (v == page.rightPartButton) {
			// Part -1 with the current step is the same call a tap makes for the step, with no
			// part requested.
			page.renderer.showFile(group, page.renderer.partIndex, start, -1);
		}
		page.refreshParts();
		page.renderer.requestRender();
		// Returning true consumes the long press, so the button's click listener does not also
		// fire for it.
		return true;
	}

}
