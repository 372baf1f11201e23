package com.galvinia.pfrep;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Triangle mesh stored in the VertexFile buffer; faces are written through PfScene.
 */
public final class TriMesh extends VertexFile {

    public TriMesh next;

    /** Renderer: byte range and level of this mesh's index list in the shared scratch buffer; GL vertex buffer and texture ids. */
    public int indexStart, indexEnd, cachedLevel;
    public final int[] glHandles = new int[2];

    public final int[] range = new int[2];

    public int opaqueCount;

    public int opaqueStart;

    public int visibleOpaqueCount;

    public int translucentStart;

    public int visibleOpaqueStart;

    public int translucentCount;

    public int visibleTranslucentStart;

    public int visibleTranslucentCount;

    public int lastFace;

    public int dirtyFlag;

    public int mark;

    public int originalVertexCount;

    /** Add triangle (a,b,c) referencing vertex indices a,b,c. Returns -2
     *  when the mesh is closed, otherwise the result of addTriangleChecked.
     */
    public final int addTriangle(int a, int b, int c) {
        if (isClosed()) return -2;

        return addTriangleChecked(a, b, c, Integer.MAX_VALUE);
    }

    /** Degenerate triangles are skipped (returns 0). If the highest index
     *  is >= getVertexCount(), the vertex pool is grown with (0,0,0)
     *  entries first so the indices are valid. */
    final int addTriangleChecked(int a, int b, int c, int limit) {

        // Rejected before any vertex is added or triangleCount changes.
        if (a == b || a == c || b == c) {
            return 0;
        }

        int maxIdx;
        if (a > b) maxIdx = a;
        else maxIdx = b;
        if (c > maxIdx) maxIdx = c;

        if (maxIdx >= this.getVertexCount()) {
            // Example: 5 vertices and a largest index of 7 give a deficit of 2, so 3 vertices are
            // appended and the count becomes 8.
            int deficit = maxIdx - this.getVertexCount();
            this.appendVertices(0f, 0f, 0f, deficit + 1);
        }

        int result = PfScene.addFace3x3imap(this.buffer, a, b, c, limit);
        // Only unlimited adds that PfScene did not refuse are counted.
        if (limit == Integer.MAX_VALUE && result != -1) {
            this.triangleCount += 1;
        }

        return result;
    }
    public int buildTriangles(int level, int[] progress, IntBuffer out, int start, int limit) {
        return PfScene.buildTri(this.buffer, level, progress, out, start, limit);
    }
    /** 16-bit index variant of buildTriangles. */
    public int buildTriangles16(int level, int[] progress, ShortBuffer out,
                                       int start, int limit) {
        return PfScene.buildTri16(this.buffer, level, progress, out, start, limit);
    }

    /** Adds a triangle from three positions, reusing any vertex already
     *  stored at the same position. Returns -1 when closed, 0 when the
     *  face could not be added, otherwise 1. */
    public int addFaceFromVertices(float[] c0, int i0,
                                         float[] c1, int i1,
                                         float[] c2, int i2) {
        if (this.isClosed()) {
            return -1;
        }
        if (this.hashGrid == null) {
            // Built from the vertices already stored, so those are reused too.
            this.hashGrid = new VertexHashGrid(this.buffer, this.vertexCount);
        }
        int ai = this.hashGrid.find(this.buffer, c0[i0 + 0], c0[i0 + 1], c0[i0 + 2]);
        if (ai == -1) {
            ai = this.setVertex(this.vertexCount, c0[i0 + 0], c0[i0 + 1], c0[i0 + 2]);
            this.hashGrid.insert(c0[i0 + 0], c0[i0 + 1], c0[i0 + 2], ai);
        }
        int bi = this.hashGrid.find(this.buffer, c1[i1 + 0], c1[i1 + 1], c1[i1 + 2]);
        if (bi == -1) {
            bi = this.setVertex(this.vertexCount, c1[i1 + 0], c1[i1 + 1], c1[i1 + 2]);
            this.hashGrid.insert(c1[i1 + 0], c1[i1 + 1], c1[i1 + 2], bi);
        }
        int ci = this.hashGrid.find(this.buffer, c2[i2 + 0], c2[i2 + 1], c2[i2 + 2]);
        if (ci == -1) {
            ci = this.setVertex(this.vertexCount, c2[i2 + 0], c2[i2 + 1], c2[i2 + 2]);
            this.hashGrid.insert(c2[i2 + 0], c2[i2 + 1], c2[i2 + 2], ci);
        }

        // Two equal positions map to the same id, so addTriangleChecked returns 0 and this method
        // still returns 1.
        int v1 = this.addTriangleChecked(ai, bi, ci, Integer.MAX_VALUE);
        if (v1 == -1) {
            System.out.format("\nError face %d,%d,%d", ai, bi, ci);
            return 0;
        }
        return 1;
    }
}
