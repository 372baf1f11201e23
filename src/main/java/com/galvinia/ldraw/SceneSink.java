package com.galvinia.ldraw;

import java.io.InputStream;
import java.util.Vector;

/**
 * Callback interface used by 3D scene file loaders.
 */
public interface SceneSink
{

	public abstract int addEmptyNode();


	public abstract int setVertexCount( Object material, int vertexCount );


	public abstract int setVertex( Object material, int index, float x, float y, float z );


	public abstract int addFaceGroup( Object source, Object material, int[] indices, int offset, int count );


	public abstract int addPolygon( Object material, float[] positions, int stride, int count );


	public abstract int updateMaterial( Object material, float[] colors, int ambientOffset, int diffuseOffset, int specularOffset, int shininessOffset );


	public abstract int addFaceIndices( Object material, int[] indices, int offset, int count );


	/**
	 * Adds a reference to the named file (a part, sub-model, colour or material library).
	 * 
	 * @param input
	 *            stream to read the file from, or null to look it up by name
	 * @param material
	 *            material of the file's node, or null
	 * @param matrix
	 *            placement of the file, or null
	 * @param fileName
	 *            name of the file
	 * @return the node added for the file, or null
	 */
	public abstract Object addPart( InputStream input, Object material, float[] matrix, String fileName );


	public abstract Object addStepBefore( Object node );


	public abstract Object findMaterial( String name );


	/**
	 * Groups the given part nodes under a new node
	 * 
	 * @param name
	 *            name of the group
	 * @param maxDepth
	 *            how many levels deep the parts are searched for
	 * @return the created group
	 */
	public abstract Object addGroup( String name, Vector parts, int maxDepth );


	public abstract Object getOrAddMaterial( String name, float[] colors, int ambientOffset, int diffuseOffset, int specularOffset, int shininessOffset );


	public abstract void beginObject( String name, int type );


	public abstract int setVertexColor( Object material, int index, float r, float g, float b );


	public abstract void beginObject( String name );


	public abstract int endObject( String name );
}
