package com.galvinia.archive;

import android.view.MotionEvent;
import android.view.View;

class TouchHighlighter implements View.OnTouchListener {
	final ModelViewFragment owner;
	TouchHighlighter(ModelViewFragment modelviewfragment) {
		owner = modelviewfragment;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// White while pressed, transparent on release or cancel. Returning false lets the view still
		// handle the touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			view.setBackgroundColor(owner.whiteColor);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			view.setBackgroundColor(owner.transparentColor);
		}
		return false;
	}
}
