package com.galvinia.pfrep;

/**
 * Scene node with an optional 4x4 matrix, a mesh, a material key and links to the next sibling,
 * the parent and the first child.
 */
public final class TransformNode {


    public TransformNode next;
    public TransformNode parent;
    public TransformNode firstChild;
    public MaterialKey material;
    public int type;
    public TriMesh mesh;

    
    /** Single global counter, shared between the constructors and the
     *  matching finalize(). */
    public static int instanceCount;

    /* 4x4 matrix, m00 holding Float.NEGATIVE_INFINITY when the node
     * has no matrix. */
    float m00, m01, m02, m03;
    float m10, m11, m12, m13;
    float m20, m21, m22, m23;
    float m30, m31, m32, m33;

    public String tag;
    public String label;

    /**
     * Has no mesh and no matrix, so m00 ends up holding the -Infinity marker.
     */
    public TransformNode() {
        this(null, null, 0);
    }

	/** 3-arg ctor: copies the 16 floats of `matrix` starting at `offset`;
	 *  when `matrix` is null, m00 is set to -Infinity to mark the node
	 *  as having no matrix. */
	public TransformNode(TriMesh mesh, float[] matrix, int offset) {
	    // Reads 16 floats row by row, with m[r][c] taken from matrix[offset + 4r + c]; offset 16
	    // reads indices 16..31.
	    if (matrix == null) {
	        // Only m00 carries the marker; the other 15 fields stay 0.
	        this.m00 = Float.NEGATIVE_INFINITY;
	    } else {
	        this.m00 = matrix[offset + 0 + 0];
	        this.m01 = matrix[offset + 0 + 1];
	        this.m02 = matrix[offset + 0 + 2];
	        this.m03 = matrix[offset + 0 + 3];
	        this.m10 = matrix[offset + 4 + 0];
	        this.m11 = matrix[offset + 4 + 1];
	        this.m12 = matrix[offset + 4 + 2];
	        this.m13 = matrix[offset + 4 + 3];
	        this.m20 = matrix[offset + 8 + 0];
	        this.m21 = matrix[offset + 8 + 1];
	        this.m22 = matrix[offset + 8 + 2];
	        this.m23 = matrix[offset + 8 + 3];
	        this.m30 = matrix[offset + 12 + 0];
	        this.m31 = matrix[offset + 12 + 1];
	        this.m32 = matrix[offset + 12 + 2];
	        this.m33 = matrix[offset + 12 + 3];
	    }
	    this.mesh = mesh;
	    // Every constructor reaches this line, including the no-argument one, so each node is
	    // counted once.
	    synchronized (TransformNode.class) {
	        instanceCount += 1;
	    }
	}

	/** Creates a copy of `this` using the given 16-float matrix.
	 *  The copy takes `material` only when its key differs from the
	 *  default key; otherwise it leaves it null. */
	public TransformNode duplicate(float[] matrix, int offset, MaterialKey material) {
	    TransformNode copy = new TransformNode(this.mesh, matrix, offset);
	    // Only a non-default material is stored; otherwise copy.material stays null and is not
	    // taken from this node. The copy shares mesh and firstChild, while next and parent stay
	    // null.
	    if (material != null && material.key != MaterialKey.defaultHash) {
	        copy.material = material;
	    }
	    copy.label = this.label;
	    copy.tag = this.tag;
	    copy.firstChild = this.firstChild;
	    copy.type = this.type;
	    return copy;
	}

	/** result = this * source.
	 *  Returns false, leaving `result` untouched, when this node has
	 *  no matrix (-Infinity marker). */
	public boolean multiply(float[] result, int resultOff, float[] source, int sourceOff) {

	    if (this.m00 == Float.NEGATIVE_INFINITY) {
	        return false;
	    } else {
	        // result and source must not overlap, since source is still read after earlier result
	        // entries are written. Each entry is result[4r + c] = sum over k of m[r][k] *
	        // source[4k + c]. With an identity matrix, result equals source.
	        result[resultOff + 0 + 0] = this.m00 * source[sourceOff + 0 + 0] + this.m01 * source[sourceOff + 4 + 0] + this.m02 * source[sourceOff + 8 + 0] + this.m03 * source[sourceOff + 12 + 0];
	        result[resultOff + 0 + 1] = this.m00 * source[sourceOff + 0 + 1] + this.m01 * source[sourceOff + 4 + 1] + this.m02 * source[sourceOff + 8 + 1] + this.m03 * source[sourceOff + 12 + 1];
	        result[resultOff + 0 + 2] = this.m00 * source[sourceOff + 0 + 2] + this.m01 * source[sourceOff + 4 + 2] + this.m02 * source[sourceOff + 8 + 2] + this.m03 * source[sourceOff + 12 + 2];
	        result[resultOff + 0 + 3] = this.m00 * source[sourceOff + 0 + 3] + this.m01 * source[sourceOff + 4 + 3] + this.m02 * source[sourceOff + 8 + 3] + this.m03 * source[sourceOff + 12 + 3];
	        result[resultOff + 4 + 0] = this.m10 * source[sourceOff + 0 + 0] + this.m11 * source[sourceOff + 4 + 0] + this.m12 * source[sourceOff + 8 + 0] + this.m13 * source[sourceOff + 12 + 0];
	        result[resultOff + 4 + 1] = this.m10 * source[sourceOff + 0 + 1] + this.m11 * source[sourceOff + 4 + 1] + this.m12 * source[sourceOff + 8 + 1] + this.m13 * source[sourceOff + 12 + 1];
	        result[resultOff + 4 + 2] = this.m10 * source[sourceOff + 0 + 2] + this.m11 * source[sourceOff + 4 + 2] + this.m12 * source[sourceOff + 8 + 2] + this.m13 * source[sourceOff + 12 + 2];
	        result[resultOff + 4 + 3] = this.m10 * source[sourceOff + 0 + 3] + this.m11 * source[sourceOff + 4 + 3] + this.m12 * source[sourceOff + 8 + 3] + this.m13 * source[sourceOff + 12 + 3];
	        result[resultOff + 8 + 0] = this.m20 * source[sourceOff + 0 + 0] + this.m21 * source[sourceOff + 4 + 0] + this.m22 * source[sourceOff + 8 + 0] + this.m23 * source[sourceOff + 12 + 0];
	        result[resultOff + 8 + 1] = this.m20 * source[sourceOff + 0 + 1] + this.m21 * source[sourceOff + 4 + 1] + this.m22 * source[sourceOff + 8 + 1] + this.m23 * source[sourceOff + 12 + 1];
	        result[resultOff + 8 + 2] = this.m20 * source[sourceOff + 0 + 2] + this.m21 * source[sourceOff + 4 + 2] + this.m22 * source[sourceOff + 8 + 2] + this.m23 * source[sourceOff + 12 + 2];
	        result[resultOff + 8 + 3] = this.m20 * source[sourceOff + 0 + 3] + this.m21 * source[sourceOff + 4 + 3] + this.m22 * source[sourceOff + 8 + 3] + this.m23 * source[sourceOff + 12 + 3];
	        result[resultOff + 12 + 0] = this.m30 * source[sourceOff + 0 + 0] + this.m31 * source[sourceOff + 4 + 0] + this.m32 * source[sourceOff + 8 + 0] + this.m33 * source[sourceOff + 12 + 0];
	        result[resultOff + 12 + 1] = this.m30 * source[sourceOff + 0 + 1] + this.m31 * source[sourceOff + 4 + 1] + this.m32 * source[sourceOff + 8 + 1] + this.m33 * source[sourceOff + 12 + 1];
	        result[resultOff + 12 + 2] = this.m30 * source[sourceOff + 0 + 2] + this.m31 * source[sourceOff + 4 + 2] + this.m32 * source[sourceOff + 8 + 2] + this.m33 * source[sourceOff + 12 + 2];
	        result[resultOff + 12 + 3] = this.m30 * source[sourceOff + 0 + 3] + this.m31 * source[sourceOff + 4 + 3] + this.m32 * source[sourceOff + 8 + 3] + this.m33 * source[sourceOff + 12 + 3];
	        return true;
	    }
	}

    @Override
    protected void finalize() throws Throwable {
        // Pairs with the increment in the constructor. The count falls only when the collector
        // finalizes a node, so it can exceed the number of live nodes.
        synchronized (TransformNode.class) {
            instanceCount -= 1;
        }
        super.finalize();
    }

}
