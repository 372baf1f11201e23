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
		group = page.renderer.group;
		width = (int) page.renderer.width;
		if (v == page.leftStepButton) {
			page.renderer.setPart(group, 1, width, -1);
		} else if (v == page.rightStepButton) {
			page.renderer.setPart(group, Integer.MAX_VALUE, width, -1);
		} else if (v == page.leftPartButton) {
			if (page.renderer.step == 1) {
				// The first step has no previous step
				page.renderer.setPart(group, page.renderer.step, width,
						(int) page.renderer.width + 1);
			} else {
				// The next call reads renderer.step after this call changed it, so keep this
				// order.
				page.renderer.setPart(group, page.renderer.step - 1, width, -1);
				page.renderer.setPart(group, page.renderer.step, width,
						(int) page.renderer.part + 1);
			}
		} else if (v == page.rightPartButton) {
			page.renderer.setPart(group, page.renderer.step, width, -1);
		}
		page.refreshParts();
		page.renderer.refresh();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

}
