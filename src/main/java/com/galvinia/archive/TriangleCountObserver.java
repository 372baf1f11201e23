package com.galvinia.archive;

import android.widget.TextView;

import com.galvinia.buf3d.StringIds;

import java.util.Observable;
import java.util.Observer;

/**
 * Told by the renderer after each frame while the export panel shows a mesh format: shows the
 * triangle count at the chosen detail.
 */
class TriangleCountObserver implements Observer {

	final ModelViewFragment page;

	TriangleCountObserver(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void update(Observable observable, Object obj) {
		final int triangles = page.renderer.statTriangles;
		final TextView text = page.exportTriangles;
		// Called on the GL thread; the text is set on the UI thread.
		text.post(new Runnable() {
			@Override
			public void run() {
				text.setText(text.getContext().getString(StringIds.export_triangles, triangles));
			}
		});
	}
}
