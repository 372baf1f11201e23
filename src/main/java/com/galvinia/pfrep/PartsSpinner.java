package com.galvinia.pfrep;

import android.content.Context;
import android.widget.Spinner;

/**
 * The action bar's list of the scene's groups (a SceneListAdapter). Choosing the group already
 * shown tells the listener again, so that group is shown anew from its start.
 */
public class PartsSpinner extends Spinner {

	public PartsSpinner(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position) {
		boolean same = position == getSelectedItemPosition();
		super.setSelection(position);
		if (same && getOnItemSelectedListener() != null)
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}
}
