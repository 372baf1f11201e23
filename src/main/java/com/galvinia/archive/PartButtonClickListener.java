package com.galvinia.archive;

import android.view.View;
import android.widget.Toast;

/**
 * Handles the four step and part buttons. Each tap asks showFile for a new position, then refreshes
 * both the part list and the render.
 */
class PartButtonClickListener implements View.OnClickListener {

	final ModelViewFragment page;

	PartButtonClickListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onClick(View v) {
		int group, step, part;
		group = page.renderer.fileIndex;
		step = page.renderer.partIndex;
		part = -1;
		boolean show = false;
		if (v == page.leftStepButton) {
			step = page.renderer.partIndex - 1;
		} else if (v == page.rightStepButton) {
			// The first tap jumps to the last part of the current step. A tap when already there
			// moves on to the next step.
			int p = page.renderer.pfScene.getPartEnd(group, step);
			if (page.renderer.rangeEnd == p) {
				step++;
			} else {
				part = p;
			}
		} else if (v == page.leftPartButton) {
			part = (int) page.renderer.rangeEnd - 1;
		} else if (v == page.rightPartButton) {
			part = (int) page.renderer.rangeEnd + 1;
			show = true;
		}
		page.renderer.showFile(group, step, (int) page.renderer.rangeStart, part);
		if (show) {
			try {
				// Toast only if showFile kept the requested part. names is 0-based, so part 3 reads
				// names[2].
				if (part == (int) page.renderer.rangeEnd
						&& page.renderer.pfScene.names[part - 1] != null) {
					// Cancel the old toast so quick taps don't queue up messages.
					if (page.toast != null) {
						page.toast.cancel();
					}
					String partName = page.renderer.pfScene.names[part - 1];
					String partTitle = page.renderer.pfScene.partTitles[part - 1];
					partName = partName.substring(0, partName.indexOf("."));
					if (partTitle != null) {
						// E.g. title "Wheel" and name "12.dat" give "Wheel (12)".
						partTitle = partTitle
								+ " (" + partName + ")";
					} else {
						partTitle = "Part " + partName;
					}
					partTitle = partTitle + "\nColor "
							+ page.renderer.pfScene.getPartName(part - 1, false);
					page.toast = Toast.makeText(page.context, partTitle,
							Toast.LENGTH_SHORT);
					page.toast.show();
				}
			} catch (Exception e) {
				// A missing entry or a name without "." just leaves the toast out
			}
		}
		page.refreshParts();
		page.renderer.requestRender();
	}

}
