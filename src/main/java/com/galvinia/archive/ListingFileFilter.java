/*
 * Accepts exactly the files that WallpaperHelper's shared name-search filter accepts.
 */
package com.galvinia.archive;

import java.io.File;
import java.io.FileFilter;

class ListingFileFilter implements FileFilter {

    @Override
	public boolean accept(File file) {
    	return WallpaperHelper.nameSearchFilter.accept(file);
	}
}
