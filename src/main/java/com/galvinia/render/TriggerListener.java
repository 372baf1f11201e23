package com.galvinia.render;

import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;

class TriggerListener implements MagnetSensor.OnCardboardTriggerListener {
	final GlRenderer renderer;
	TriggerListener(GlRenderer renderer) {
		this.renderer = renderer;
	}
	/**
	 * Called when the Cardboard trigger is pressed.
	 */
	@Override
	public void onCardboardTrigger() {
		System.out.println("CardBoard Trigger");
		// Every press calls fitView, whatever state the renderer is in.
		renderer.fitView();
	}
}
