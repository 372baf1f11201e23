package com.galvinia.ldraw;

/**
 * Mesh data collected while parsing 3DS object chunks.
 */
public final class MeshObject
{

	/** Mesh object name from the 3DS file. */
	public String name;

	/** Parent object name. */
	public String parentName;

	/** Position data; only cleared by the reader. */
	public float[] position;

	/** Bounding box values; only cleared by the reader. */
	float[] boundingBox;

	/** Number of faces read in the current object. */
	public int faceCount;

	/** Number of faces assigned to materials in the current object. */
	public int materialRefCount;

	/** Face definitions for the current object. */
	public Face[] faces;

	/** Object hierarchy information. */
	public ObjectNode hierarchy;

	/** Object transform matrix read from the 3DS object matrix chunk. */
	final float[] transform = new float[ 16 ];
}
