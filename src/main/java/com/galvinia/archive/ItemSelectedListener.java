package com.galvinia.archive;

import android.view.View;
import android.widget.AdapterView;

/**
 * The image export's size presets: a chosen "WxH" entry (e.g. "1240x874 A7") fills in the width
 * and height. Entry 0 is the header and changes nothing.
 */
class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

	final ModelViewFragment page;

	ItemSelectedListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position > 0) {
			String size = page.resolutionPresets[position].split(" ")[0];
			int x = size.indexOf('x');
			page.widthEdit.setText(size.substring(0, x));
			page.heightEdit.setText(size.substring(x + 1));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
