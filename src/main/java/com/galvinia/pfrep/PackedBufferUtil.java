package com.galvinia.pfrep;

import java.nio.IntBuffer;

public final class PackedBufferUtil
{
  static final int[] scratch = new int[16];
  
  /**
   * Word 3 holds the colour. Each of words 4 to 7 that is below minRgb clears one byte, low byte
   * first; for example, 0xFF112233 with only word 5 low gives 0xFF110033.
   */
  public static final int clearDimChannels(IntBuffer mesh, int idx, int minRgb) {
	int color = mesh.get(idx * 16 + 3);
	if (mesh.get(idx * 16 + 4 + 0) < minRgb) {
		color &= 0xFFFFFF00;
	}
	if (mesh.get(idx * 16 + 4 + 1) < minRgb) {
		color &= 0xFFFF00FF;
	}
	if (mesh.get(idx * 16 + 4 + 2) < minRgb) {
		color &= 0xFF00FFFF;
	}
	if (mesh.get(idx * 16 + 4 + 3) < minRgb) {
		color &= 0xFFFFFF;
	}
	return color;
  }
  
  static void clearColor(IntBuffer mesh, int idx)
  {
	  try
	  {
		  mesh.put(idx * 16 + 3, 0);
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
	  }
  
  public static void unpackPositions(float[] out, int outOfs, IntBuffer mesh, int idx)
  {
	  int w1 = mesh.get(idx * 16 + 0);
	  int w2 = mesh.get(idx * 16 + 1);
	  // Casting to short sign-extends each 16-bit half, so 0xFFFF gives -1.
	  out[(outOfs + 0)] = ((short)(w1 & 0xFFFF));
	  out[(outOfs + 1)] = ((short)(w1 >>> 16 & 0xFFFF));
	  out[(outOfs + 2)] = ((short)(w2 & 0xFFFF));
  }
  
  public static void unpackNormals(float[] out, int outOfs, IntBuffer mesh, int idx)
  {
	int w5 = mesh.get(idx * 16 + 2);
	float norm = 32512.0F;
	// Each byte is moved into the high byte of a short to keep its sign. 32512 is 127 * 256, so
	// 127 maps to 1.0.
	out[(outOfs + 0)] = ((short)(w5 << 8 & 0xFF00) / norm);
	out[(outOfs + 1)] = ((short)(w5 >>> 0 & 0xFF00) / norm);
	out[(outOfs + 2)] = ((short)(w5 >>> 8 & 0xFF00) / norm);
	out[(outOfs + 3)] = ((short)(w5 >>> 16 & 0xFF00) / norm);
  }
}
