/*
 * Passes everything while no name filter is set. Otherwise it passes directories, plus files whose
 * URL-decoded, lowercased name contains the filter text.
 */
package com.galvinia.archive;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

class NameFileFilter implements FileFilter {

    @Override
	public boolean accept(File file) {
		return WallpaperHelper.nameFilter == null || file.isDirectory() || WallpaperHelper.decodeUrl(file.getName()).toLowerCase(Locale.getDefault()).contains(WallpaperHelper.nameFilter);
	}
}
