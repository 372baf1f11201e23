package com.galvinia.pfrepdlg;

/**
 * Options of one LDrawLibraryLoader: where parts come from, caching, buffer memory and mesh
 * compression. WallpaperHelper loads and saves them with the preferences; a loader that never gets
 * them (the Settings download) works with the defaults.
 */
public final class LoaderOptions {
	/** Non-zero flips the winding of every face. */
	public int reverseWinding;
	public boolean useCache = true;
	/** Missing files and archives are fetched from their URLs. */
	public boolean allowDownload = true;
	public boolean allowReload;
	/** Percent of the free memory that the scratch buffer may take. */
	public int percentMemory = 50;
	/** Megabytes the scratch buffer got. */
	public int bufferMb;
	public int compressLevel = 1;
	public float compressMode;
	public boolean precision;
	public float compressOptions;
	public boolean compressFlags;
	public float tolerance;
	public boolean onlineOfficialLDraw = true;
	public boolean onlineUnOfficialLDraw = true;
	public boolean dontAskDownload;
	public boolean compressByMaterial;
	public boolean singleObj;
	public boolean preloadParts;
	public int numCores = 1;

	LoaderOptions(LDrawLibraryLoader loader) {
	}
}
