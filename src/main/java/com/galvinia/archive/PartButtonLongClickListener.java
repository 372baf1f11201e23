package com.galvinia.archive;

import android.view.View;

class PartButtonLongClickListener implements View.OnLongClickListener {

	final ModelViewFragment page;

	PartButtonLongClickListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		int group, width;
		group = page.renderer.fileIndex;
		width = (int) page.renderer.rangeStart;
		if (v == page.leftStepButton) {
			page.renderer.showFile(group, 1, width, -1);
		} else if (v == page.rightStepButton) {
			page.renderer.showFile(group, Integer.MAX_VALUE, width, -1);
		} else if (v == page.leftPartButton) {
			if (page.renderer.partIndex == 1) {
				// The first step has no previous step
				page.renderer.showFile(group, page.renderer.partIndex, width,
						(int) page.renderer.rangeStart + 1);
			} else {
				// The next call reads renderer.partIndex after this call changed it, so keep this
				// order.
				page.renderer.showFile(group, page.renderer.partIndex - 1, width, -1);
				page.renderer.showFile(group, page.renderer.partIndex, width,
						(int) page.renderer.rangeEnd + 1);
			}
		} else if (v == page.rightPartButton) {
			page.renderer.showFile(group, page.renderer.partIndex, width, -1);
		}
		page.refreshParts();
		page.renderer.requestRender();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

}
