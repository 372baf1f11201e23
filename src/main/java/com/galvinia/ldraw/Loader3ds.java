/*
 * Reads 3DS chunk streams by recursive descent and writes part ranges of a PfScene back out as
 * 3DS. load3ds sets up one loader with an unbounded root header. readChildChunks reads each header
 * and hands it to dispatchChunk, which routes by ID to handlers. Handlers for container chunks
 * recurse, and handlers for leaf chunks fill the shared scratch fields (color, percent,
 * matrixBuffer, material, mesh); the enclosing handler copies those fields out once its children
 * return, then passes vertices, faces and materials to the SceneSink. Export works the other way:
 * beginChunk writes headers with placeholder lengths, and endChunk patches them after each body is
 * written, first for the materials and then for one object per part.
 */
package com.galvinia.ldraw;

import com.galvinia.pfrep.MaterialKey;
import com.galvinia.pfrep.PackedBufferUtil;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.TriMesh;
import com.galvinia.util.io.BinaryReader;
import com.galvinia.util.io.BinaryWriter;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads Autodesk 3DS files and sends the objects to a {@link SceneSink}.
 */
public class Loader3ds
{

	/* 3DS object name chunk body. */
	String objectName;


	/* Current chunk nesting depth. */
	int depth;


	/* Start index passed to load3ds(). */
	int startIndex;


	/* Input stream. */
	BinaryReader stream;


	/* Scene sink which receives parsed data. */
	SceneSink sink;


	/* Last percentage value read from a 3DS percentage chunk. */
	float percent;


	/* Temporary colour data from 3DS colour chunks. */
	final float[] ambientLight = new float[ 4 ];
	/**
	 * Filled by readBackgroundColor from its colour child. Like ambientLight, the reader only
	 * writes it.
	 */
	final float[] background = new float[ 4 ];
	final float[] specular = new float[ 3 ];
	final float[] emission = new float[ 3 ];


	/* Temporary mesh object which is cleared after endObject(). */
	final MeshObject mesh = new MeshObject();


	/* Temporary material data passed to getOrAddMaterial(). */
	final Material material = new Material();


	/* Temporary buffer used while reading a local transformation matrix. */
	final float[] matrixBuffer = new float[ 16 ];


	/* Temporary objects to avoid allocations while parsing. */
	final float[] vector = new float[ 3 ];
	/**
	 * Scratch colour shared by the 0x0010 and 0x0011 readers, with slot 3 forced to 1. Parent
	 * handlers copy it out after all their children are read, so when a parent has several colour
	 * children, the last one read wins.
	 */
	final float[] color = new float[ 4 ];

	/**
	 * Chooses how many entries of the mesh to export. Quality at or above 1 gives the full vertex
	 * count, and quality at or below 0 gives the minimum level. Between those, the value is
	 * distance² · quality² · density, clamped to the range [min, max].
	 */
	static int clampFaceCount( TriMesh mesh, float distance, float quality, float density )
	{
		int maxCount = mesh.getVertexCount();
		int minCount = mesh.getMinLevel();
		if( quality >= 1.0F )
		{
			return maxCount;
		}
		else if( quality <= 0.0F )
		{
			return minCount;
		}
		else
		{
			// For example, distance 10, quality 0.5 and density 2 give 100 · 0.25 · 2 = 50, and 50
			// is then clamped between minCount and maxCount.
			int count = (int) ( distance * distance * quality * quality * density );
			return count < minCount ? minCount : ( count > maxCount ? maxCount : count );
		}
	}


	/**
	 * Builds a fresh loader for each call, so no parse state carries over between files. It
	 * returns 1 on success and 0 if any exception reaches this level; the exception is printed
	 * rather than rethrown.
	 */
	public static final int load3ds( InputStream input, int startIndex, SceneSink sink )
	{
		ChunkHeader fileHeader = new ChunkHeader();

		Loader3ds loader = new Loader3ds();
		loader.stream = new BinaryReader( input );
		loader.sink = sink;
		loader.depth = 0;

		try
		{
			// With no real end for the root, the top-level loop runs until a header read fails.
			// readChunkHeader then reports length 0, which is below 6, so the loop stops.
			fileHeader.end = Long.MAX_VALUE;
			fileHeader.length = fileHeader.end - 6L;

			loader.startIndex = startIndex;

			readChildChunks( fileHeader, loader );

			// Drops the references to the last mesh's arrays so they are not kept alive by the
			// loader.
			loader.mesh.position = null;
			loader.mesh.boundingBox = null;
			loader.mesh.faces = null;
			loader.mesh.hierarchy = null;

			loader.stream.close();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			return 0;
		}

		return 1;
	}


	/**
	 * Writes a 6-byte header (little-endian short ID, then int length) and returns the offset
	 * where it starts. Callers pass 0 as the length and let endChunk fill in the real value.
	 */
	static long beginChunk( BinaryWriter output, int id, int length ) throws IOException
	{
		long position = output.getPosition();
		output.writeShortLE( id );
		output.writeIntLE( length );
		return position;
	}


	/**
	 * Finishes a chunk opened at start. It measures the bytes written since start, rewrites the
	 * header there with that length, and returns the write position to the end so later output
	 * appends.
	 */
	static long endChunk( BinaryWriter output, int id, long start ) throws IOException
	{
		long position = output.getPosition();
		// The length includes the 6-byte header: a chunk begun at offset 100 and ended at 130 gets
		// length 30.
		int chunkLength = (int) ( position - start );
		output.seek( start );
		beginChunk( output, id, chunkLength );
		output.seek( position );
		return chunkLength;
	}


	/**
	 * Writes the parts in the given range as a 3DS file and returns the
	 * resulting file length.
	 */
	public static long export3ds( File output, PfScene data, int firstPart, int endPart, float quality, float density ) throws IOException
	{
		BinaryWriter writer = new BinaryWriter( new RandomAccessFile( output, "rw" ) );

		try
		{
			// Holds the boxed material keys already written, so each key gets one material block
			// even if many items share it.
			HashSet writtenMaterials = new HashSet();
			float[] temp = new float[ 32 ];
			float[] transform = new float[ 16 ];
			// Vertices are later multiplied by this inverse of the scene's local transform, which
			// takes them out of the scene's placement.
			MatrixUtil.invertMatrix( transform, 0, data.localTransform, 0 );
			// These decimal IDs are the ones dispatchChunk reads: 19789 is the 0x4d4d main chunk,
			// 15677 is 0x3d3d, 45055 is 0xafff, and 40960 through 41040 are 0xa000 through 0xa050.
			long mainChunk = beginChunk( writer, 19789, 0 );
			long versionChunk = beginChunk( writer, 2, 0 );
			writer.writeIntLE( 3 );
			endChunk( writer, 2, versionChunk );
			long editorChunk = beginChunk( writer, 15677, 0 );

			// write each material used by the exported parts once
			for( TriMesh mesh = data.partHead; mesh != null; mesh = mesh.next )
			{
				// Walks opaque items first and then translucent ones. For example, with
				// opaqueCount 3, index 4 maps to translucentStart + 1.
				for( int index = 0; index < mesh.opaqueCount + mesh.translucentCount; ++index )
				{
					int item = mesh.opaqueStart + index;

					if( index >= mesh.opaqueCount )
					{
						item = mesh.translucentStart + ( index - mesh.opaqueCount );
					}

					int owner = (int) data.renderData.getPartIndex( item );

					// The part range is half-open: firstPart is included and endPart is not.
					if( owner < endPart && owner >= firstPart )
					{
						long materialId = data.renderData.getKey( item );

						if( !writtenMaterials.contains( materialId ) )
						{
							writtenMaterials.add( materialId );
							data.renderData.readKeyVector( item, temp, 0 );
							String materialName = data.renderData.getNameOf( item );
							long materialChunk = beginChunk( writer, 45055, 0 );
							long propertyChunk = beginChunk( writer, 40960, 0 );
							writeName( writer, materialName );
							endChunk( writer, 40960, propertyChunk );
							propertyChunk = beginChunk( writer, 40976, 0 );
							long valueChunk = beginChunk( writer, 17, 0 );
							// Colour components in 0–1 are scaled to bytes. For example, 1.0
							// becomes 255, written as the byte 0xFF, which readColor turns back
							// into 1.0.
							writer.writeByte( (byte) ( temp[ 0 ] * 255.0F ) );
							writer.writeByte( (byte) ( temp[ 1 ] * 255.0F ) );
							writer.writeByte( (byte) ( temp[ 2 ] * 255.0F ) );
							endChunk( writer, 17, valueChunk );
							endChunk( writer, 40976, propertyChunk );
							propertyChunk = beginChunk( writer, 40992, 0 );
							valueChunk = beginChunk( writer, 17, 0 );
							writer.writeByte( (byte) ( temp[ 4 ] * 255.0F ) );
							writer.writeByte( (byte) ( temp[ 5 ] * 255.0F ) );
							writer.writeByte( (byte) ( temp[ 6 ] * 255.0F ) );
							endChunk( writer, 17, valueChunk );
							endChunk( writer, 40992, propertyChunk );
							propertyChunk = beginChunk( writer, 41008, 0 );
							valueChunk = beginChunk( writer, 17, 0 );
							writer.writeByte( (byte) ( temp[ 8 ] * 255.0F ) );
							writer.writeByte( (byte) ( temp[ 9 ] * 255.0F ) );
							writer.writeByte( (byte) ( temp[ 10 ] * 255.0F ) );
							endChunk( writer, 17, valueChunk );
							endChunk( writer, 41008, propertyChunk );
							propertyChunk = beginChunk( writer, 41024, 0 );
							valueChunk = beginChunk( writer, 48, 0 );
							float shininess = 0.0F;

							try
							{
								// This inverts readShininess. For temp[12] ≈ 0.711: (1 − 0.711) ·
								// 128 − 1 ≈ 36, the square root is 6, then (6 − 1) · 0.1 = 0.5,
								// and 50 is written. If anything throws here, shininess stays 0.
								shininess = (float) ( ( Math.sqrt( Math.abs( ( 1.0F - temp[ 12 ] ) * 128.0F - 1.0F ) ) - 1.0D ) * 0.1D );
							}
							catch( Exception ex )
							{
							}

							writer.writeShortLE( (short) ( shininess * 100.0F ) );
							endChunk( writer, 48, valueChunk );
							endChunk( writer, 41024, propertyChunk );
							propertyChunk = beginChunk( writer, 41025, 0 );
							valueChunk = beginChunk( writer, 48, 0 );
							writer.writeShortLE( 100 );
							endChunk( writer, 48, valueChunk );
							endChunk( writer, 41025, propertyChunk );
							propertyChunk = beginChunk( writer, 41040, 0 );
							valueChunk = beginChunk( writer, 48, 0 );
							// Alpha is stored as a transparency percentage: alpha 0.75 is written
							// as 25, and readTransparency turns that back into 0.75.
							writer.writeShortLE( (int) ( ( 1.0F - temp[ 3 ] ) * 100.0F ) );
							endChunk( writer, 48, valueChunk );
							endChunk( writer, 41040, propertyChunk );
							endChunk( writer, 45055, materialChunk );
						}
					}
				}
			}

			// Maps each item's position within the current part to its first vertex number. Pass 0
			// fills it, and pass 1 reads it to offset the face indices.
			ArrayList vertexOffsets = new ArrayList();

			for( int partIndex = firstPart; partIndex < endPart; ++partIndex )
			{
				long objectChunk = beginChunk( writer, 16384, 0 );

				// writeName keeps only 10 characters, so long part names are cut after the
				// "P<index>_" prefix.
				if( data.names[ partIndex ] != null )
				{
					writeName( writer, "P" + partIndex + "_" + data.names[ partIndex ] );
				}
				else
				{
					writeName( writer, "Msh_" + partIndex );
				}

				long meshChunk = beginChunk( writer, 16640, 0 );
				HashMap groups = new HashMap();
				int faceTotal = 0;
				int vertexTotal = 0;

				// first pass writes the vertex list, second pass the face list
				for( int pass = 0; pass < 2; ++pass )
				{
					long faceChunk;
					long vertexChunk;

					if( pass == 0 )
					{
						// Placeholder for the vertex count. The placeholder sits right after the
						// 6-byte header and is patched once pass 0 knows vertexTotal.
						vertexChunk = beginChunk( writer, 16656, 0 );
						writer.writeShortLE( 0 );
						faceChunk = 0L;
					}
					else
					{
						faceChunk = beginChunk( writer, 16672, 0 );
						writer.writeShortLE( 0 );
						vertexChunk = 0L;
					}

					int meshIndex = 0;

					for( TriMesh mesh = data.partHead; mesh != null; mesh = mesh.next )
					{
						IntBuffer buffer = mesh.buffer;

						for( int index = 0; index < mesh.opaqueCount + mesh.translucentCount; ++index )
						{
							int item = mesh.opaqueStart + index;

							if( index >= mesh.opaqueCount )
							{
								item = mesh.translucentStart + ( index - mesh.opaqueCount );
							}

							if( (int) data.renderData.getPartIndex( item ) == partIndex )
							{
								String materialName = data.renderData.getNameOf( item );
								// The count is capped at 32768 because the 3DS vertex and face
								// counts are written as shorts.
								int count = clampFaceCount( mesh, data.renderData.getInstanceSize( item ), quality, density );

								if( count > 32768 )
								{
									count = 32768;
								}

								if( pass == 0 )
								{
									data.renderData.copyMatrix( item, temp, 16 );
									MatrixUtil.multiply( temp, 0, temp, 16, transform, 0 );
									// Inserting at meshIndex puts this part's offsets at positions
									// 0 to n−1, ahead of the entries from earlier parts. Both
									// passes visit the items in the same order, so pass 1 finds
									// the right entry.
									vertexOffsets.add( meshIndex, Integer.valueOf( vertexTotal ) );

									for( int vertex = 0; vertex < count; ++vertex )
									{
										PackedBufferUtil.unpackPositions( temp, 16, buffer, vertex );
										// The point unpacked into temp[16..] is transformed with
										// the combined matrix in temp[0..15], and slots 20 to 22
										// are then written.
										VectorMath.transformPoint( temp, 20, temp, 0, temp, 16 );
										// Writes (x, −z, y). readVertices maps the file's (x, y,
										// z) to (x, z, −y), so reading the file back gives the
										// original axes.
										writer.writeFloat( temp[ 20 ] );
										writer.writeFloat( -temp[ 22 ] );
										writer.writeFloat( temp[ 21 ] );
									}

									vertexTotal += count;
								}
								else if( pass == 1 )
								{
									int firstVertex = (Integer) vertexOffsets.get( meshIndex );
									ArrayList ranges = (ArrayList) groups.get( materialName );

									if( ranges == null )
									{
										ranges = new ArrayList();
										groups.put( materialName, ranges );
									}

									// Each material's list holds start/end pairs of face numbers.
									// The start is added here, and the end is added once this
									// item's triangles are written.
									ranges.add( Integer.valueOf( faceTotal ) );
									int written = 0;
									int done = 0;
									int start = 23;

									while( done < count )
									{
										for( int cell = start; cell < count && done < count; cell += 23, ++done )
										{
											int mask = PackedBufferUtil.activeTriangles( buffer, cell, count );
											int edge = 0;

											while( edge < 8 )
											{
												if( ( mask & 0x1010101 ) != 0 )
												{
													int from = buffer.get( cell * 16 + 8 + edge );
													int to = buffer.get( cell * 16 + 8 + ( edge + 1 ) % 8 );
													// Each face is three vertex numbers, shifted by
													// firstVertex into this object's shared vertex list,
													// followed by a zero flag word. written counts the
													// faces.
													writer.writeShortLE( cell + firstVertex );
													writer.writeShortLE( to + firstVertex );
													writer.writeShortLE( from + firstVertex );
													writer.writeShortLE( 0 );
													++written;
												}

												++edge;
												mask >>= 1;
											}
										}

										--start;
									}

									faceTotal += written;
									ranges.add( Integer.valueOf( faceTotal ) );
								}

								++meshIndex;
							}
						}
					}

					if( pass != 0 )
					{
						Object[] materialNames = groups.keySet().toArray();

						for( int nameIndex = 0; nameIndex < materialNames.length; ++nameIndex )
						{
							long groupChunk = beginChunk( writer, 16688, 0 );
							writeName( writer, (String) materialNames[ nameIndex ] );

							// With several materials, each group lists its face numbers
							// explicitly, and the count is patched afterwards. With a single
							// material, only faceTotal is written as the count.
							if( materialNames.length != 1 )
							{
								long countPosition = writer.getPosition();
								writer.writeShortLE( 0 );
								ArrayList ranges = (ArrayList) groups.get( materialNames[ nameIndex ] );
								int faceCount = 0;

								for( int rangeIndex = 0; rangeIndex < ranges.size(); rangeIndex += 2 )
								{
									int face = (Integer) ranges.get( rangeIndex + 0 );
									int rangeEnd = (Integer) ranges.get( rangeIndex + 1 );

									for( ; face < rangeEnd; ++face )
									{
										++faceCount;
										writer.writeShortLE( face );
									}
								}

								long position = writer.getPosition();
								writer.seek( countPosition );
								writer.writeShortLE( faceCount );
								writer.seek( position );
							}
							else
							{
								writer.writeShortLE( faceTotal );
							}

							endChunk( writer, 16688, groupChunk );
						}

						endChunk( writer, 16672, faceChunk );
						long position = writer.getPosition();
						// The face count placeholder is the short just after the face chunk's
						// 6-byte header. Patching it does not change the chunk length endChunk
						// already wrote.
						writer.seek( 6L + faceChunk );
						writer.writeShortLE( faceTotal );
						writer.seek( position );
					}
					else
					{
						endChunk( writer, 16656, vertexChunk );
						long position = writer.getPosition();
						writer.seek( 6L + vertexChunk );
						writer.writeShortLE( vertexTotal );
						writer.seek( position );
					}
				}

				endChunk( writer, 16640, meshChunk );
				endChunk( writer, 16384, objectChunk );
			}

			endChunk( writer, 15677, editorChunk );
			endChunk( writer, 19789, mainChunk );
			// The position after the main chunk is closed is the file length returned to the
			// caller.
			return writer.getPosition();
		}
		finally
		{
			// Runs on success and on exceptions, so the RandomAccessFile is released either way.
			writer.close();
		}
	}


	/**
	 * Read standard chunk header (ID, length) and store the end position
	 * relative to the position of the header.
	 */
	static final void readChunkHeader( ChunkHeader header, Loader3ds loader )
	{
		try
		{
			// end is absolute and covers the 6 header bytes. For example, a header at offset 100
			// with length 20 gives end 120, leaving a body of 14 bytes.
			long start = loader.stream.getBytesRead();
			header.id = loader.stream.readUnsignedShortLE();
			header.length = loader.stream.readIntLE();
			header.end = start + header.length;
		}
		catch( IOException ex )
		{
			// A failed read leaves length 0, which readChildChunks treats as the end of its loop.
			header.length = 0L;
		}
	}


	static void writeName( BinaryWriter output, String name ) throws IOException
	{
		// Names are cut to 10 characters and zero-terminated. For example, "P12_brick_long"
		// becomes "P12_brick_".
		output.writeAscii( name.length() > 10 ? name.substring( 0, 10 ) : name );
		output.writeByte( (byte) 0 );
	}


	/**
	 * The values are always consumed from the stream; they are stored only when numbers is
	 * non-null.
	 */
	static final float[] readFloats( ChunkHeader header, Loader3ds loader, float[] numbers, int offset, int count ) throws IOException
	{
		for( int index = 0; index < count; ++index )
		{
			float value = loader.stream.readFloat();

			if( numbers != null )
			{
				numbers[ index + offset ] = value;
			}
		}

		return numbers;
	}


	/**
	 * Read a zero terminated string from the current position.
	 */
	static final String readString( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// Each byte becomes one char until a zero byte, which is consumed but not added. The read
		// is not bounded by the chunk end.
		StringBuilder builder = new StringBuilder();

		while( true )
		{
			int character = loader.stream.readUnsignedByte();

			if( character == 0 )
			{
				return builder.toString();
			}

			builder.append( (char) character );
		}
	}


	/**
	 * Read RGB colour data.
	 */
	static final void readColor( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// Converts bytes to 0–1 by dividing by 255; for example, 128 gives about 0.502.
		loader.color[ 0 ] = loader.stream.readUnsignedByte() / 255.0F;
		loader.color[ 1 ] = loader.stream.readUnsignedByte() / 255.0F;
		loader.color[ 2 ] = loader.stream.readUnsignedByte() / 255.0F;
		loader.color[ 3 ] = 1.0F;
	}


	/**
	 * Read local transformation matrix.
	 */
	static final void readMatrix( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		int row;
		int column;

		// The file stores 4 rows of 3 floats. They go into slots row · 4 + column, so slots 3, 7,
		// 11 and 15 keep their previous values.
		for( row = 0; row < 4; ++row )
		{
			for( column = 0; column < 3; ++column )
			{
				loader.matrixBuffer[ row * 4 + column ] = loader.stream.readFloat();
			}
		}
	}


	static final void readAmbientLight( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		System.arraycopy( loader.color, 0, loader.ambientLight, 0, 4 );
	}


	static final void readBackgroundColor( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		System.arraycopy( loader.color, 0, loader.background, 0, 4 );
	}


	static final void readObjectName( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		loader.objectName = readString( header, loader );
		readChildChunks( header, loader );
	}


	static final void readMeshObject( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// Copies the name from the preceding object-name chunk. The transform starts as identity,
		// and the matrix is taken only after the children are read.
		loader.mesh.name = new String( loader.objectName );
		MatrixUtil.setIdentity( loader.mesh.transform, 0 );
		loader.mesh.parentName = new String( "Default" );
		loader.sink.beginObject( loader.objectName );
		readChildChunks( header, loader );
		// Copying after the children lets a 0x4160 child chunk supply the object's matrix.
		System.arraycopy( loader.matrixBuffer, 0, loader.mesh.transform, 0, 16 );

		// If no face-material chunk assigned any faces, the faces are sent with a null material.
		// Sending stops early if the sink returns a negative value.
		if( loader.mesh.materialRefCount == 0 && loader.mesh.faces != null )
		{
			for( int count = 0; count < loader.mesh.faceCount && count < loader.mesh.faces.length; ++count )
			{
				if( loader.sink.addFaceIndices( null, loader.mesh.faces[ count ].indices, 0, 3 ) < 0 )
				{
					break;
				}
			}
		}

		// Closes the named object and then calls endObject with null. The mesh arrays are cleared
		// afterwards so the next object starts empty.
		loader.sink.endObject( loader.objectName );
		loader.sink.endObject( null );
		loader.mesh.position = null;
		loader.mesh.boundingBox = null;
		loader.mesh.faces = null;
		loader.mesh.hierarchy = null;
	}


	static final void readVertices( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// The count is an unsigned short, so it ranges from 0 to 65535. It is sent to the sink
		// before the vertices so the sink can size its storage.
		int count = loader.stream.readUnsignedShortLE();
		loader.sink.setVertexCount( null, count );

		for( int index = 0; index < count; ++index )
		{
			readFloats( header, loader, loader.vector, 0, 3 );
			// File z becomes −y and file y becomes z, the inverse of the swap in export3ds.
			loader.sink.setVertex( null, index, loader.vector[ 0 ], loader.vector[ 2 ], -loader.vector[ 1 ] );
		}
	}


	/*
	 * Don't do anything.
	 */
	static final void skipChunk( ChunkHeader header, Loader3ds loader )
	{
	}


	/**
	 * Resets materialRefCount before reading the face list, because the face-material chunks
	 * nested in this one add to it.
	 */
	static final void readFaces( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		loader.mesh.faces = null;
		loader.mesh.materialRefCount = 0;
		loader.mesh.faceCount = loader.stream.readUnsignedShortLE();
		loader.mesh.faces = new Face[ loader.mesh.faceCount ];

		for( int index = 0; index < loader.mesh.faceCount; ++index )
		{
			loader.mesh.faces[ index ] = new Face();
			loader.mesh.faces[ index ].indices[ 0 ] = loader.stream.readUnsignedShortLE();
			loader.mesh.faces[ index ].indices[ 1 ] = loader.stream.readUnsignedShortLE();
			loader.mesh.faces[ index ].indices[ 2 ] = loader.stream.readUnsignedShortLE();
			// The fourth value is read signed, unlike the three vertex indices.
			loader.mesh.faces[ index ].indices[ 3 ] = loader.stream.readShortLE();
		}

		for( ObjectNode node = loader.mesh.hierarchy; node != null; node = node.next )
		{
			node.faceGroups = null;
		}

		loader.mesh.hierarchy = null;
		// Children are read after the face list, so readFaceMaterials can look up faces by index.
		readChildChunks( header, loader );
	}


	static final void readFaceMaterials( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		String materialName = readString( header, loader );
		Object group = loader.sink.findMaterial( materialName );
		int count = loader.stream.readUnsignedShortLE();
		loader.mesh.materialRefCount += count;
		Face[] faces = loader.mesh.faces;

		// When a material covers as many faces as the object has, its index list is not read. The
		// faces go to the sink in order, and readChildChunks skips the unread indices.
		if( count == loader.mesh.faceCount )
		{
			for( int index = 0; faces != null && index < count && index < faces.length; ++index )
			{
				if( loader.sink.addFaceIndices( group, faces[ index ].indices, 0, 3 ) < 0 )
				{
					break;
				}
			}
		}
		else
		{
			for( int index = 0; index < count; ++index )
			{
				// Otherwise, each listed face index is read. Indices past the face array are
				// ignored, and a negative sink result ends the loop.
				int face = loader.stream.readUnsignedShortLE();

				if( faces != null && face < faces.length )
				{
					if( loader.sink.addFaceGroup( null, group, faces[ face ].indices, 0, 3 ) < 0 )
					{
						break;
					}
				}
			}
		}
	}


	static final void readMaterialBlock( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// Resets the first 13 slots to the defaults and sets shineStrength to 1, so chunks missing
		// from this block do not inherit values from the previous material.
		System.arraycopy( MaterialKey.defaultColors, 0, loader.material.matrix, 0, 13 );
		loader.material.shineStrength = 1.0F;
		readChildChunks( header, loader );

		for( int index = 0; index < 3; ++index )
		{
			// The specular RGB is scaled by the shine strength. For example, specular 0.8 with
			// strength 0.5 becomes 0.4; alpha in slot 11 is not scaled.
			loader.material.matrix[ index + 8 ] *= loader.material.shineStrength;
		}

		// The offsets 0, 4, 8 and 12 match the layout of ambient, diffuse, specular and shininess
		// in the matrix.
		loader.sink.getOrAddMaterial( loader.material.name, loader.material.matrix, 0, 4, 8, 12 );
	}


	static final void readMaterialName( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		loader.material.name = readString( header, loader );
	}


	static final void readMaterialAmbient( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		System.arraycopy( loader.color, 0, loader.material.matrix, 0, 4 );
	}


	static final void readMaterialDiffuse( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		System.arraycopy( loader.color, 0, loader.material.matrix, 4, 4 );
	}


	static final void readMaterialSpecular( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		System.arraycopy( loader.color, 0, loader.material.matrix, 8, 4 );
	}


	/**
	 * Read shininess intensity (from glossiness value).
	 */
	static final void readShininess( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// After the percentage child sets percent, it is mapped back to slot 12. For example,
		// percent 0.5 gives (5 + 1)² = 36, plus 1 is 37, divided by 128 is about 0.289, so the
		// slot holds about 0.711.
		readChildChunks( header, loader );
		// convert the percentage value back to the stored shininess value
		loader.material.matrix[ 12 ] = 1.0F - ( (float) Math.pow( loader.percent * 10.0F + 1.0F, 2.0D ) + 1.0F ) / 128.0F;
	}


	static final void readShineStrength( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		// percent is whatever the last percentage child set, so a block without one keeps the
		// previous value.
		loader.material.shineStrength = loader.percent;
	}


	static final void readTransparency( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		readChildChunks( header, loader );
		// Transparency 0.25 becomes alpha 0.75 in slot 3.
		loader.material.matrix[ 3 ] = 1.0F - loader.percent;
	}


	static final void markTwoSided( ChunkHeader header, Loader3ds loader )
	{
		loader.material.twoSided = 1;
	}


	static final void readShadingType( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		loader.material.shadingType = loader.stream.readShortLE();
	}


	/**
	 * Process one chunk by its ID. Container chunks read their children,
	 * data chunks are stored in temporary buffers.
	 */
	static final void dispatchChunk( ChunkHeader header, Loader3ds loader ) throws IOException
	{
		// Handlers may read less than the whole chunk, or nothing at all; readChildChunks skips
		// the rest afterwards.
		switch( header.id )
		{
		case 0x0010: /* RGB color float */
			readFloats( header, loader, loader.color, 0, 3 );
			loader.color[ 3 ] = 1.0F;
			break;

		case 0x0011: /* RGB color byte */
			readColor( header, loader );
			break;

		case 0x0030: /* integer percentage */
			// Integer percentages are scaled to 0–1: 50 gives 0.5. The 0x0031 form is stored as
			// read.
			loader.percent = loader.stream.readUnsignedShortLE() / 100.0F;
			break;

		case 0x0031: /* floating point percentage */
			loader.percent = loader.stream.readFloat();
			break;

		case 0x1200:
			readBackgroundColor( header, loader );
			break;

		case 0x2100:
			readAmbientLight( header, loader );
			break;

		// These IDs are treated as pure containers, and only their children are processed.
		case 0x2d2d:
		case 0x2d3d:
		case 0x3d3d: /* 3d editor chunk */
		case 0x3daa:
			readChildChunks( header, loader );
			break;

		case 0x4000: /* object block */
			readObjectName( header, loader );
			break;

		case 0x4100: /* triangular polygon list */
			readMeshObject( header, loader );
			break;

		case 0x4110: /* vertex list */
			readVertices( header, loader );
			break;

		case 0x4120: /* face list */
			readFaces( header, loader );
			break;

		case 0x4130: /* face materials */
			readFaceMaterials( header, loader );
			break;

		case 0x4140: /* UV coordinates */
			skipChunk( header, loader );
			break;

		case 0x4160: /* mesh matrix */
			readMatrix( header, loader );
			break;

		case 0x4d4d: /* main chunk */
			readChildChunks( header, loader );
			break;

		case 0xa000: /* material name */
			readMaterialName( header, loader );
			break;

		case 0xa010: /* ambient color */
			readMaterialAmbient( header, loader );
			break;

		case 0xa020: /* diffuse color */
			readMaterialDiffuse( header, loader );
			break;

		case 0xa030: /* specular color */
			readMaterialSpecular( header, loader );
			break;

		case 0xa040: /* materials shininess (percentage value) */
			readShininess( header, loader );
			break;

		case 0xa041: /* materials shine strength (percentage value) */
			readShineStrength( header, loader );
			break;

		case 0xa050: /* transparency (percentage value) */
			readTransparency( header, loader );
			break;

		case 0xa081: /* two sided material */
			markTwoSided( header, loader );
			break;

		case 0xa100: /* shading type */
			readShadingType( header, loader );
			break;

		case 0xafff: /* material block */
			readMaterialBlock( header, loader );
			break;

		case 0xc23d:
			readChildChunks( header, loader );
			break;

		// Unknown IDs read nothing here; the caller skips their whole body.
		default:
			break;
		}
	}


	/**
	 * Read child chunks until the end of the parent chunk is reached. Each
	 * chunk is dispatched and any unread remainder of it is skipped.
	 */
	static final void readChildChunks( ChunkHeader parent, Loader3ds loader ) throws IOException
	{
		// One header object is reused for every sibling, which is possible because each child is
		// fully handled before the next read.
		ChunkHeader child = new ChunkHeader();

		// Stops once the stream reaches the parent's absolute end offset.
		while( loader.stream.getBytesRead() < parent.end )
		{
			readChunkHeader( child, loader );

			// A length under 6 cannot hold even its own header, so the loop stops here. This also
			// catches a failed header read at the end of the stream.
			if( child.length < 6L )
			{
				break;
			}

			// depth counts the current nesting level around each dispatch.
			++loader.depth;
			dispatchChunk( child, loader );
			--loader.depth;
			// Moves the stream to the child's end whatever the handler read, keeping the stream in
			// step with the chunk boundaries.
			loader.stream.skip( child.end - loader.stream.getBytesRead() );
		}
	}
}
