package com.galvinia.archive;

import android.view.View;

/**
 * The export panel's Export button: closes the panel, shows the extra view again and exports
 * under the typed name at the detail chosen on the panel's bar.
 */
class ConfirmClickListener implements View.OnClickListener {

	final ModelViewFragment page;

	ConfirmClickListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onClick(View v) {
		page.exportPanel.setVisibility(View.GONE);
		CancelClickListener.restoreExtraView(page);
		page.exportScene(page.exportId, page.exportName.getText().toString(),
				page.exportSeekBar.getProgress() / (float) page.exportSeekBar.getMax());
	}
}
