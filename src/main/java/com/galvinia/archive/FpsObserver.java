/*
 * Sums the renderer's frame times, and every 20 frames posts the average rate to the FPS label if
 * it is shown. For example, 400 ms over 20 frames gives 50.0.
 */
package com.galvinia.archive;

import java.util.Observable;
import java.util.Observer;

class FpsObserver implements Observer {
	final ModelViewFragment owner;

	FpsObserver(ModelViewFragment modelviewfragment) {
		owner = modelviewfragment;
	}

	@Override
	public void update(Observable observable, Object obj) {
		 owner.frameTimeSum += owner.renderer.frameElapsedMs;

		owner.pendingFrames++;
		if (owner.pendingFrames >= 20) {
			if (owner.fpsText.isShown()) {
				float fps = 1000.0f / (owner.frameTimeSum / owner.pendingFrames);
				owner.fpsText.post(new FpsUpdater(this, fps));
			}
			owner.pendingFrames = 0;
			owner.frameTimeSum = 0;
		}
	}
}
