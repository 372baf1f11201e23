package com.galvinia.ldraw;

/** Chunk ID and offsets used while recursively reading 3DS files. */
public final class ChunkHeader
{

	/** 3DS chunk identifier. */
	int id;

	/** Chunk length read from the file. */
	long length;

	/** Absolute file offset where this chunk ends. */
	long end;
}
