package com.galvinia.ldraw;

import java.io.InputStream;
import java.util.Vector;

/**
 * Callback interface used by 3D scene file loaders.
 */
public interface SceneSink
{

	public abstract int addEmptyNode();


	public abstract int addLight( Object scene, int type );


	public abstract int setLightPosition( Object scene, int index, float x, float y, float z );


	public abstract int addFaceGroup( Object scene, Object objectOrGroup, int[] vertexRefs, int offset, int count );


	public abstract int addVertices( Object scene, float[] data, int offset, int count );


	public abstract int setTransform( Object scene, float[] matrix, int firstOffset, int secondOffset, int thirdOffset, int fourthOffset );


	public abstract int addFaceIndices( Object group, int[] faceIndices, int offset, int count );


	/**
	 * Loads a texture.
	 * 
	 * @param input
	 *            image input stream
	 * @param output
	 *            texture surface to be used in the material
	 * @param uvMatrix
	 *            UV parameters
	 * @param tag
	 *            optional tag to keep with the texture
	 */
	public abstract Object loadTexture( InputStream input, Object output, float[] uvMatrix, String tag );


	public abstract Object duplicateObject( Object source );


	public abstract Object findObject( String objectTag );


	/**
	 * Creates a new material
	 * 
	 * @param materialTag
	 *            name of the material
	 * @return the created material
	 */
	public abstract Object addMaterial( String materialTag, Vector texture, int shading );


	public abstract Object setMaterialColor( String materialTag, float[] colorMatrix, int diffuseOffset, int specularOffset, int ambientOffset, int emissionOffset );


	public abstract void beginObject( String materialTag, int flag );


	public abstract int setTargetPosition( Object output, int index, float x, float y, float z );


	public abstract void beginObject( String tag );


	public abstract int endObject( String tag );
}
