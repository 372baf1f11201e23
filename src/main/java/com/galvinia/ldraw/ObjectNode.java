package com.galvinia.ldraw;

/**
 * 3DS object hierarchy node.
 */
public final class ObjectNode
{

	/** Next sibling in the current hierarchy level. */
	public ObjectNode next;

	/** Face group indices used by the object. */
	public int[] faceGroups;
}
