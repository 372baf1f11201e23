package com.galvinia.archive;

import android.widget.CompoundButton;

/**
 * The image export's JPG box: a checked box writes JPEG (.jpg, with the quality bar), an
 * unchecked one BMP (.bmp).
 */
class ExtensionToggleListener implements CompoundButton.OnCheckedChangeListener {

	final ModelViewFragment page;

	ExtensionToggleListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String name = page.exportName.getText().toString();
		String from = isChecked ? ".bmp" : ".jpg";
		if (name.endsWith(from))
			name = name.substring(0, name.length() - from.length());
		page.exportName.setText(name + (isChecked ? ".jpg" : ".bmp"));
		page.qualitySeek.setEnabled(isChecked);
	}
}
