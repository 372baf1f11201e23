package com.galvinia.pfrep;

import java.nio.IntBuffer;

public final class PackedBufferUtil
{
  static final int[] scratch = new int[16];
  
  /**
   * Word 3 holds the vertex's triangle mask, one byte per level group, and words 4 to 7 the level
   * up to which each byte applies. Each byte whose level is below `level` is cleared, low byte
   * first; for example, 0xFF112233 with only word 5 below gives 0xFF110033.
   */
  public static final int activeTriangles(IntBuffer mesh, int idx, int level) {
	int mask = mesh.get(idx * 16 + 3);
	if (mesh.get(idx * 16 + 4 + 0) < level) {
		mask &= 0xFFFFFF00;
	}
	if (mesh.get(idx * 16 + 4 + 1) < level) {
		mask &= 0xFFFF00FF;
	}
	if (mesh.get(idx * 16 + 4 + 2) < level) {
		mask &= 0xFF00FFFF;
	}
	if (mesh.get(idx * 16 + 4 + 3) < level) {
		mask &= 0xFFFFFF;
	}
	return mask;
  }
  
  static void clearFaceCount(IntBuffer mesh, int idx)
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
