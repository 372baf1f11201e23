package com.galvinia.ldraw;

/**
 * Material being read from a 3DS file.
 */
public final class Material
{

	/** Material name read from the material name chunk. */
	String name;


	/** Value read from the shading type chunk. */
	short shadingType;


	/** Set to 1 when the two sided chunk is present. */
	byte twoSided;


	/**
	 * Scale factor applied to matrix slots 8 to 10 before the material is
	 * passed on.
	 */
	float shineStrength;


	/**
	 * Material colour values: RGBA rows at offsets 0, 4 and 8, shininess in
	 * slot 12.
	 */
	public final float[] matrix = new float[ 16 ];
}
