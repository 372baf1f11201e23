/*
 * Writes the given rate to the owning fragment's FPS label with one decimal, run through post on
 * the label's thread.
 */
package com.galvinia.archive;

import java.util.Locale;

class FpsUpdater implements Runnable {
	private final float fps;
	final FpsObserver owner;

	FpsUpdater(FpsObserver fpsobserver, float f) {
		owner = fpsobserver;
		fps = f;
	}

	@Override
	public void run() {
		owner.owner.fpsText.setText(String.format(Locale.getDefault(), "%3.1f", fps));
	}
}
