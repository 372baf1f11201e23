package com.galvinia.render;

class TriggerListener implements com.google.b.a.a.g {
	final GlRenderer renderer;
	TriggerListener(GlRenderer renderer) {
		this.renderer = renderer;
	}
	/**
	 * Called when the Cardboard trigger is pressed.
	 */
	@Override
	public void a() {
		System.out.println("CardBoard Trigger");
		// Every press calls onResume, whatever state the renderer is in.
		renderer.onResume();
	}
}
