/*
 * Loads a preview bitmap for one thumbnail in two passes. On a pool thread it fetches the cached
 * preview, or downloads it, and decodes it, then posts itself to the view. The second run sees the
 * bitmap and sets it. Before each slow step it checks pendingPaths, so rows rebound to another
 * file are skipped.
 */
package com.galvinia.archive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

final class ThumbnailLoader implements Runnable {
	ImageView target;
	Bitmap bitmap;
	String path;
	final FileListAdapter owner;

	ThumbnailLoader(FileListAdapter filelistadapter, String string, ImageView thumbnail) {
		owner = filelistadapter;
		bitmap = null;
		path = string;
		target = thumbnail;
		// Registering here makes loaders created earlier for the same view stale.
		synchronized(owner.pendingPaths) {
			owner.pendingPaths.put(thumbnail, string);
		}
	}

	boolean isStale(ThumbnailLoader loader) {
		String stalePath;
		synchronized(owner.pendingPaths) {
			stalePath = (String) owner.pendingPaths.get(loader.target);
		}
		return stalePath == null || !stalePath.equals(loader.path);
	}

	@Override
	public void run() {
		try {
			if (Thread.interrupted())
				return;

			if (bitmap != null) {
				if (!isStale(this))
					target.setImageBitmap(bitmap);
				return;
			}
			if (isStale(this))
				return;
			File previewFile = WallpaperHelper.getCachedPreview(path);
			if (!previewFile.exists()) {
				// The short wait lets rows that are scrolled past become stale before a download
				// starts.
				Thread.sleep(500);
				if (isStale(this))
					return;
				previewFile = WallpaperHelper.downloadFile(previewFile);
			}
			if (isStale(this))
				return;
			if (previewFile == null || !previewFile.exists())
				return;
			if (Thread.interrupted())
				return;
			try {
				FileInputStream in = new FileInputStream(previewFile);
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				// An unreadable preview is deleted, so a later load downloads it again.
				if (bitmap == null)
					previewFile.delete();
				else
					target.post(this);
			} catch(Exception e) {
				previewFile.delete();
			}
		} catch(Throwable th) {
			th.printStackTrace();
			return;
		}

	}
}
