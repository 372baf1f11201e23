package com.galvinia.ldraw;

/**
 * Face values used while reading mesh faces.
 */
public final class Face
{

	/** Three vertex indices followed by a fourth value read as a signed short. */
	public final int[] indices = new int[4];
}
