/*
 * Memory queries for an Android app, plus small path and array helpers and a byte lookup table.
 * The memory methods read figures from Runtime, Debug and ActivityManager; the helpers are pure
 * functions of their arguments.
 */
package com.galvinia.util.io;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public final class DeviceUtils {
	
	/* number of trailing zero bits of each byte value, -1 for zero */
	public static final byte[] LOOKUP = new byte[] {
		-1, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+5, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+6, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+5, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+7, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+5, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+6, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+5, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,
		+4, +0, +1, +0, +2, +0, +1, 0,
		+3, +0, +1, +0, +2, +0, +1, 0,

	};
	
	/**
	 * Estimates the headroom left under the Java heap limit, counting both Java heap and native
	 * allocations as used; all figures are in bytes.
	 */
	public static double getFreeMemory() {
		double maxSize = Runtime.getRuntime().maxMemory();
		double totalSize = Runtime.getRuntime().totalMemory();
		double nativeSize = Debug.getNativeHeapAllocatedSize();
		double freeMem = Runtime.getRuntime().freeMemory();
		// Used Java heap is total minus free, with native heap added: total 128 MB, free 32 MB and
		// native 40 MB give 136 MB.
		double allocSize = ((totalSize - freeMem) + nativeSize);

		// With a 256 MB limit that leaves 120 MB; the result goes negative when used memory
		// exceeds the heap limit.
		double freeSize = (maxSize - allocSize);

		
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);
		return freeSize;

	}
	
	/**
	 * Returns memory available to the whole system in bytes, as reported by ActivityManager, not
	 * this process's heap.
	 */
	public static long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return mi.availMem;
	}
	
	public static String replaceExtension(String path, String ext) {
		int p = path.lastIndexOf('.');
		// The extension replaces everything from the last dot and should carry its own dot:
		// "a/b.txt" with ".bin" gives "a/b.bin", and "a/b" gives "a/b.bin". A dot in a directory
		// name also counts, so "x.d/f" gives "x.bin".
		return (p != -1) ? path.substring(0, p) + ext : path + ext;
	}
	
	public static float[] resizeFloatArray(float[] orig, int newSize) {
		float[] info = new float[newSize];
		// Copies the shorter length; added slots stay 0 and extra elements are dropped, and a
		// negative size throws NegativeArraySizeException.
		System.arraycopy(orig, 0, info, 0, Math.min(orig.length, newSize));
		return info;
	}
	
	public static int[] resizeIntArray(int[] orig, int newSize) {
		int[] info = new int[newSize];
		System.arraycopy(orig, 0, info, 0, Math.min(orig.length, newSize));
		return info;
	}

}
