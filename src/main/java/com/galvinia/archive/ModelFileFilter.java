/*
 * Accepts every directory, and any file whose lowercased name ends in one of the listed model
 * extensions, .gz or .zip. When a name filter is set, an accepted file's name must also contain
 * it.
 */
package com.galvinia.archive;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

class ModelFileFilter implements FileFilter {
    @Override
	public boolean accept(File file) {
		boolean valid = file.isDirectory();
		if (valid)
			return true;
		String name = file.getName().toLowerCase(Locale.US);
		if (!valid) {
			// No dot precedes the extension in the pattern, so a name such as "xobj" also matches.
			valid |= name.matches(".*(?i)(lwo|3ds|prj|mpd|ldr|dat|l3b|stl|obj|off|dxf|ply|lxfml|lxf)$");
		}
		if (!valid)
			valid = name.endsWith(".gz");
		if (!valid)
			valid = name.endsWith(".zip");
		if (valid && WallpaperHelper.nameFilter != null) {
			valid = name.contains(WallpaperHelper.nameFilter);
		}
		return valid;
	}
}
