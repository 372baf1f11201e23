/*
 * Static helpers for vectors stored as three or four consecutive floats at an offset in a float
 * array, min/max boxes stored as eight floats (minimum at 0..3, maximum at 4..7), and 4x4 matrices
 * read column-major with the translation at 12..14. They cover vector arithmetic, triangle and
 * polygon normals, cutting ears off a polygon in place, packing colors into 32-bit words, packing
 * two axes into 64 bits, box transforms and frustum side planes. clipEar builds on polygonNormal,
 * maxAxis, triangleArea and pointInTriangle, and decodeAxes reads the words encodeAxes writes. The
 * one shared mutable field is scratchMatrix, which rotate locks while using it.
 */
package com.galvinia.util.math;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class VectorMath {
    /**
     * Work matrix for rotate; rotate synchronizes on it, so two threads never build rotations in
     * it at the same time.
     */
    static final float[] scratchMatrix = new float[16];

    public static final float lengthSquared(float x, float y, float z) {
        return x * x + y * y + z * z;
    }

    // x where the segment (x0, y0)-(x1, y1) crosses y = 0
    static final float crossingX(float x0, float y0, float x1, float y1) {
        // Linear interpolation to y = 0. Example: (1, -1) to (3, 1) gives 1 - 2 * -1 / 2 = 2.
        // pointInTriangle calls it only when one y is negative and the other is not, so y1 - y0 is
        // never zero there.
        return x0 - (x1 - x0) * y0 / (y1 - y0);
    }

    public static final float angle(float[] a, int aOffset, float[] b, int bOffset) {
        // The product of the squared lengths under one square root equals the product of the two
        // lengths, which saves a second sqrt.
        float lengths = (float)Math.sqrt(lengthSquared(a[aOffset + 0], a[aOffset + 1], a[aOffset + 2]) * lengthSquared(b[bOffset + 0], b[bOffset + 1], b[bOffset + 2]));
        // A zero-length input also makes the dot product zero, so the guard turns 0 / 0 into 0 and
        // the result is acos(0), a right angle, instead of NaN.
        if (lengths == 0.0F) {
            lengths = 1.0E-10F;
        }

        return (float)Math.acos(dot(a, aOffset, b, bOffset) / lengths);
    }

    // Signed area of the triangle projected onto the plane of the two given axes
    static float triangleArea(float[] a, int aOffset, float[] b, int bOffset, float[] c, int cOffset, int uAxis, int vAxis) {
        // This is the shoelace sum with its sign flipped. For a = (0,0), b = (1,0), c = (0,1) with
        // u = x and v = y, it gives 0.5 * (0 + 1 * (0 - 1) + 0) = -0.5, so a counter-clockwise
        // triangle in the (u, v) plane comes out negative.
        return 0.5F * (a[aOffset + uAxis] * (c[cOffset + vAxis] - b[bOffset + vAxis]) + b[bOffset + uAxis] * (a[aOffset + vAxis] - c[cOffset + vAxis]) + c[cOffset + uAxis] * (b[bOffset + vAxis] - a[aOffset + vAxis]));
    }

    /**
     * Compares the components' magnitudes, so a large negative value wins too; ties keep the lower
     * axis.
     */
    public static final int maxAxis(float[] vector, int offset) {
        int axis = 0;
        if (Math.abs(vector[offset + 1]) > Math.abs(vector[offset + 0])) {
            axis = 1;
        }

        // Example: (1, -3, 2) picks axis 1 first because 3 > 1, then keeps it because 2 is not
        // greater than 3.
        return Math.abs(vector[offset + 2]) > Math.abs(vector[offset + axis]) ? 2 : axis;
    }

    public static final long packBufferRgba(FloatBuffer buffer, int offset) {
        // Channel k goes to byte k, lowest first. Each value is scaled by 255, truncated and cut
        // to its low 8 bits, so 1.0 becomes 255 and 0.5 becomes 127.
        return ((long)(buffer.get(offset + 0) * 255.0F) & 0xffL) << 0 | ((long)(buffer.get(offset + 1) * 255.0F) & 0xffL) << 8 | ((long)(buffer.get(offset + 2) * 255.0F) & 0xffL) << 16 | ((long)(buffer.get(offset + 3) * 255.0F) & 0xffL) << 24;
    }

    // Packs a direction and the relative lengths of two axes into two RGBA words
    public static final long encodeAxes(float[] vectors, int firstOffset, int secondOffset, int thirdOffset, int wIndex, float[] out, int outOffset) {
        // Only squared lengths are compared; square roots are taken just for the stored scales.
        float firstSquared = lengthSquared(vectors[firstOffset + 0], vectors[firstOffset + 1], vectors[firstOffset + 2]);
        float secondSquared = lengthSquared(vectors[secondOffset + 0], vectors[secondOffset + 1], vectors[secondOffset + 2]);
        float thirdSquared = lengthSquared(vectors[thirdOffset + 0], vectors[thirdOffset + 1], vectors[thirdOffset + 2]);
        // The longer of the first two vectors becomes the stored direction and gets scale 1; on a
        // tie the second vector wins.
        if (firstSquared > secondSquared) {
            System.arraycopy(vectors, firstOffset, out, outOffset, 3);
            out[outOffset + 4 + 0] = 1.0F;
            // Below 0.0001 squared (length 0.01) the division would blow up, so both other scales
            // become 0. Example: first (2,0,0), second (0,1,0) and a third of squared length 0.25
            // give scales 1, sqrt(1/4) = 0.5 and sqrt(0.25) = 0.5.
            if (firstSquared > 0.0001) {
                out[outOffset + 4 + 1] = (float)Math.sqrt(secondSquared / firstSquared);
                out[outOffset + 4 + 2] = (float)Math.sqrt(thirdSquared);
            } else {
                out[outOffset + 4 + 2] = 0.0F;
                out[outOffset + 4 + 1] = 0.0F;
            }
        } else {
            System.arraycopy(vectors, secondOffset, out, outOffset, 3);
            out[outOffset + 4 + 1] = 1.0F;
            if (secondSquared > 0.0001) {
                out[outOffset + 4 + 0] = (float)Math.sqrt(firstSquared / secondSquared);
                out[outOffset + 4 + 2] = (float)Math.sqrt(thirdSquared);
            } else {
                out[outOffset + 4 + 2] = 0.0F;
                out[outOffset + 4 + 0] = 0.0F;
            }
        }

        // The ratio slot stays below 1 because its divisor is the longer vector, but the third
        // slot is an absolute length and can exceed 1. packRgba keeps only the low byte of value *
        // 255, so only values in 0..1 survive packing, and that holds for the copied direction
        // components too.
        if (out[outOffset + 4 + 0] > 1.0F) {
            out[outOffset + 4 + 0] = 1.0F;
        }

        if (out[outOffset + 4 + 1] > 1.0F) {
            out[outOffset + 4 + 1] = 1.0F;
        }

        if (out[outOffset + 4 + 2] > 1.0F) {
            out[outOffset + 4 + 2] = 1.0F;
        }

        // The first vector's fourth float and the float at absolute index wIndex ride in the two
        // alpha bytes.
        out[outOffset + 0 + 3] = vectors[firstOffset + 3];
        out[outOffset + 4 + 3] = vectors[wIndex];
        // The low word holds the direction and the first extra value; the high word holds the
        // three scales and the second extra value.
        return packRgba(out, outOffset) & 0xffffffffL | packRgba(out, outOffset + 4) << 32;
    }

    public static void setXyz(float[] out, int offset, float x, float y, float z) {
        out[offset + 0] = x;
        out[offset + 1] = y;
        out[offset + 2] = z;
    }

    public static void setXyzw(float[] out, int offset, float x, float y, float z, float w) {
        out[offset + 0] = x;
        out[offset + 1] = y;
        out[offset + 2] = z;
        out[offset + 3] = w;
    }

    /**
     * Expands a word pair from encodeAxes into sixteen floats at offset: three 4-float vectors at
     * 0, 4 and 8, each the decoded direction times its scale, with the first word's alpha as their
     * fourth value. The high word's alpha lands at offset + 12. Values come back in steps of
     * 1/255, and the third vector points along the stored direction.
     */
    public static final void decodeAxes(float[] out, int offset, long packed) {
        unpackRgba(out, offset + 0, 0xffffffffL & packed);
        unpackRgba(out, offset + 12, packed >>> 32);
        scale(out, offset + 4, out, offset + 0, out[offset + 13]);
        scale(out, offset + 8, out, offset + 0, out[offset + 14]);
        // The direction is scaled in place last because the two calls above still read it unscaled
        // from offset..offset + 2.
        scale(out, offset + 0, out, offset + 0, out[offset + 12]);
        // Slots 12..15 held the unpacked high word; once the scales have been read, slot 12 keeps
        // only its alpha.
        out[offset + 12] = out[offset + 15];
        float w = out[offset + 3];
        out[offset + 11] = w;
        out[offset + 7] = w;
    }

    /**
     * Each int is reinterpreted bit for bit as a float, starting at the absolute index given.
     */
    public static void readVector(float[] out, int offset, IntBuffer buffer, int index) {
        out[offset + 0] = Float.intBitsToFloat(buffer.get(index + 0));
        out[offset + 1] = Float.intBitsToFloat(buffer.get(index + 1));
        out[offset + 2] = Float.intBitsToFloat(buffer.get(index + 2));
    }

    /**
     * Uses the same sum as polygonNormal, but corner k is the vertex at indices[indexOffset + k] *
     * stride in an IntBuffer holding float bits. The result is unnormalized; for a flat polygon
     * its length is twice the polygon's area.
     */
    public static final void indexedPolygonNormal(float[] out, int offset, IntBuffer buffer, int stride, int[] indices, int indexOffset, int count, float[] scratch) {
        // Only slots 0..2, 4..6 and 8..10 are used, so a scratch array passed in needs at least 11
        // floats; passing null allocates a new one on each call.
        if (scratch == null) {
            scratch = new float[16];
        }

        out[offset + 0] = 0.0F;
        out[offset + 1] = 0.0F;
        out[offset + 2] = 0.0F;

        for(int corner = 0; corner < count; ++corner) {
            int prev = indices[corner + indexOffset] * stride;
            int current = indices[(corner + 1) % count + indexOffset] * stride;
            int next = indices[(corner + 2) % count + indexOffset] * stride;
            readVector(scratch, 0, buffer, prev);
            readVector(scratch, 4, buffer, current);
            readVector(scratch, 8, buffer, next);
            // z gathers current.x * (next.y - prev.y), which summed around the loop is twice the
            // area projected on the xy plane. x and y follow the same pattern with the axes
            // cycled.
            out[offset + 2] += scratch[4] * (scratch[9] - scratch[1]);
            out[offset + 0] += scratch[5] * (scratch[10] - scratch[2]);
            out[offset + 1] += scratch[6] * (scratch[8] - scratch[0]);
        }

    }

    public static final void scale(float[] out, int offset, float[] in, int inOffset, float factor) {
        out[offset + 0] = in[inOffset + 0] * factor;
        out[offset + 1] = in[inOffset + 1] * factor;
        out[offset + 2] = in[inOffset + 2] * factor;
    }

    public static final void rotate(float[] out, int offset, float[] in, int inOffset, float x, float y, float z) {
        // The matrix is reset to identity before each use so no earlier rotation carries over, and
        // the lock keeps another thread from rewriting it between the three steps.
        synchronized(scratchMatrix) {
            MatrixUtil.setIdentity(scratchMatrix, 0);
            MatrixUtil.rotate(scratchMatrix, 0, x, y, z);
            MatrixUtil.transformVector(out, offset, in, inOffset, scratchMatrix, 0);
        }
    }

    /**
     * Corner k uses vertex k as prev, k + 1 as current and k + 2 as next, wrapping with modulo, so
     * every vertex serves once as current. Example: (0,0,0), (1,0,0), (0,1,0) gives (0, 0, 1),
     * twice the area, pointing along the right-hand winding. A count of 0 leaves the zero vector.
     */
    public static final void polygonNormal(float[] out, int offset, float[] vertices, int stride, int count) {
        out[offset + 0] = 0.0F;
        out[offset + 1] = 0.0F;
        out[offset + 2] = 0.0F;

        for(int corner = 0; corner < count; ++corner) {
            int prev = corner % count * stride;
            int current = (corner + 1) % count * stride;
            int next = (corner + 2) % count * stride;
            out[offset + 2] += vertices[current + 0] * (vertices[next + 1] - vertices[prev + 1]);
            out[offset + 0] += vertices[current + 1] * (vertices[next + 2] - vertices[prev + 2]);
            float currentZ = vertices[current + 2];
            out[offset + 1] += (vertices[next + 0] - vertices[prev + 0]) * currentZ;
        }

    }

    public static final void cross(float[] out, int offset, float[] a, int aOffset, float[] b, int bOffset) {
        // All three components are computed before any write, so out may be the same slots as a or
        // b.
        float x = a[aOffset + 1] * b[bOffset + 2] - a[aOffset + 2] * b[bOffset + 1];
        float y = a[aOffset + 2] * b[bOffset + 0] - a[aOffset + 0] * b[bOffset + 2];
        float z = a[aOffset + 0] * b[bOffset + 1] - a[aOffset + 1] * b[bOffset + 0];
        out[offset + 0] = x;
        out[offset + 1] = y;
        out[offset + 2] = z;
    }

    /**
     * A degenerate triangle yields a zero normal, which normalize leaves as zero.
     */
    public static final void triangleNormal(float[] out, int offset, float[] a, int aOffset, float[] b, int bOffset, float[] c, int cOffset) {
        faceNormal(out, offset, a, aOffset, b, bOffset, c, cOffset);
        normalize(out, offset, out, offset);
    }

    // Cuts one ear off the polygon: its corners go to scratch[0..10] and its middle vertex is removed
    public static final boolean clipEar(float[] vertices, int stride, int count, float[] scratch) {
        int midOffset = 0;
        int nextOffset = 0;
        int uAxis = 0;
        int vAxis = 0;
        // Fewer than three vertices leave nothing to clip, and the array is left as it is.
        if (count < 3) {
            return false;
        } else {
            // With a null scratch the normal is computed here into slots 12..14. A scratch array
            // passed in must already hold the polygon normal there whenever count is above 3.
            if (scratch == null) {
                scratch = new float[16];
                polygonNormal(scratch, 12, vertices, stride, count);
            }

            // A triangle needs no projection, because the loop below stops at its first corner.
            if (count > 3) {
                // project onto the two axes other than the dominant normal axis
                int normalAxis = maxAxis(scratch, 12);
                int otherAxis;
                if (normalAxis == 0) {
                    otherAxis = 2;
                    uAxis = 1;
                } else if (normalAxis == 1) {
                    otherAxis = 0;
                    uAxis = 2;
                } else {
                    otherAxis = 1;
                    uAxis = 0;
                }

                normalAxis += 12;
                // The sign of the normal decides the axis order. The polygon winds
                // counter-clockwise about polygonNormal's normal. This order, together with the
                // prev, next, mid argument order below, makes a convex corner's area zero or
                // below, so a positive area marks a reflex corner that cannot be an ear. Example:
                // normal +z gives u = y and v = x.
                if (scratch[normalAxis] < 0.0F) {
                    vAxis = otherAxis;
                } else {
                    vAxis = uAxis;
                    uAxis = otherAxis;
                }
            }

            int prevOffset = 0;
            int midIndex = 0;

            // Corner index has prev = index, mid = index + 1 and next = index + 2, all modulo
            // count.
            for(int index = 0; index < count; ++index) {
                midIndex = (index + 1) % count;
                prevOffset = index * stride;
                midOffset = midIndex * stride;
                nextOffset = (index + 2) % count * stride;
                if (count == 3) {
                    break;
                }

                // Only convex corners are checked for enclosed vertices, and reflex ones move on
                // to the next corner. The probe starts at 3 because offsets 0, 1 and 2 from index
                // are the triangle's own corners.
                if (!(triangleArea(vertices, prevOffset, vertices, nextOffset, vertices, midOffset, uAxis, vAxis) > 0.0F)) {
                    int probe;
                    // look for another vertex lying inside this triangle
                    for(probe = 3; probe < count && !pointInTriangle(vertices, (probe + index) % count * stride, vertices, prevOffset, vertices, midOffset, vertices, nextOffset, uAxis, vAxis); ++probe) {
                    }

                    // No other vertex lies in the triangle, so this corner is the ear. If no
                    // corner qualifies, the loop ends on the last one, whose middle vertex is
                    // vertex 0, and that corner is cut.
                    if (probe >= count) {
                        break;
                    }
                }
            }

            // The corners are copied out before the shift below overwrites mid and possibly next.
            System.arraycopy(vertices, prevOffset, scratch, 0, 3);
            System.arraycopy(vertices, midOffset, scratch, 4, 3);
            System.arraycopy(vertices, nextOffset, scratch, 8, 3);
            // Shifts every vertex after mid down by one stride. count is not changed here, so the
            // caller must lower it by one, and the last stride keeps stale data. Example: count 5
            // and midIndex 2 move vertices 3 and 4 into slots 2 and 3, while midIndex count - 1
            // moves nothing.
            System.arraycopy(vertices, (midIndex + 1) * stride, vertices, midIndex * stride, (count - midIndex - 1) * stride);
            return true;
        }
    }

    // Even-odd test: counts triangle edges crossed by a ray from the point along the positive u axis
    static final boolean pointInTriangle(float[] point, int pointOffset, float[] a, int aOffset, float[] b, int bOffset, float[] c, int cOffset, int uAxis, int vAxis) {
        // Coordinates are taken relative to the point, so the ray is the positive u half-axis from
        // the origin.
        float aU = a[aOffset + uAxis] - point[pointOffset + uAxis];
        float aV = a[aOffset + vAxis] - point[pointOffset + vAxis];
        float bU = b[bOffset + uAxis] - point[pointOffset + uAxis];
        float bV = b[bOffset + vAxis] - point[pointOffset + vAxis];
        float cU = c[cOffset + uAxis] - point[pointOffset + uAxis];
        float cV = c[cOffset + vAxis] - point[pointOffset + vAxis];
        int crossings = 0;
        // A v of exactly zero counts as positive, so a vertex on the ray's line sits on one side
        // only and the two edges meeting there are not both counted.
        int signA = aV < 0.0F ? -1 : 1;
        int sign = bV < 0.0F ? -1 : 1;
        if (signA != sign) {
            // An edge with both ends at positive u must cross the ray, and one with both ends at u
            // <= 0 cannot, so crossingX is needed only when the ends lie on opposite sides.
            if (aU > 0.0F) {
                if (bU > 0.0F) {
                    crossings = 1;
                } else if (crossingX(aU, aV, bU, bV) > 0.0F) {
                    crossings = 1;
                }
            } else if (bU > 0.0F && crossingX(aU, aV, bU, bV) > 0.0F) {
                crossings = 1;
            }
        } else {
            // sign carries the side of the edge's end vertex into the next edge's test; here a and
            // b match, so either value works.
            sign = signA;
        }

        int signC = cV < 0.0F ? -1 : 1;
        if (sign != signC) {
            if (bU > 0.0F) {
                if (cU > 0.0F) {
                    ++crossings;
                } else if (crossingX(bU, bV, cU, cV) > 0.0F) {
                    ++crossings;
                }
            } else if (cU > 0.0F && crossingX(bU, bV, cU, cV) > 0.0F) {
                ++crossings;
            }

            sign = signC;
        }

        // sign now holds c's side, so this tests the closing edge from c to a.
        if (sign != (aV < 0.0F ? -1 : 1)) {
            if (cU > 0.0F) {
                if (aU > 0.0F) {
                    ++crossings;
                } else if (crossingX(cU, cV, aU, aV) > 0.0F) {
                    ++crossings;
                }
            } else if (aU > 0.0F && crossingX(cU, cV, aU, aV) > 0.0F) {
                ++crossings;
            }
        }

        // An odd crossing count means inside; points exactly on an edge may land either way.
        return (crossings & 1) == 1;
    }

    // Builds a zig-zag triangle strip over a grid; only the first two floats of each vertex are written
    public static float[] gridStrip(int columns, int rows, int stride, float size, float offset) {
        // Forward rows write 2 * columns vertices, backward rows write 2 * (columns - 1), and one
        // closing vertex is added when rows is odd. Example: 3 x 3 gives 6 + 4 + 1 = 11 = 9 + 2 *
        // 1. columns and rows must both be at least 2, because the coordinates divide by columns -
        // 1 and rows - 1 and span offset..offset + size.
        int vertexCount = columns * rows + (columns - 1) * (rows - 2);
        float[] vertices = new float[vertexCount * stride];
        int position = 0;

        for(int row = 0; row < rows - 1; ++row) {
            // Even rows run left to right, emitting the lower and then the upper vertex of each
            // column.
            if ((row & 1) == 0) {
                for(int column = 0; column < columns; ++column) {
                    vertices[position++] = (float)column / ((float)columns - 1.0F) * size + offset;
                    vertices[position++] = (float)row / ((float)rows - 1.0F) * size + offset;
                    // Floats past the first two of each vertex are skipped and stay zero.
                    position += stride - 2;
                    vertices[position++] = (float)column / ((float)columns - 1.0F) * size + offset;
                    vertices[position++] = (float)(row + 1) / ((float)rows - 1.0F) * size + offset;
                    position += stride - 2;
                }
            } else {
                // Odd rows run right to left, alternating the upper vertex of a column with the
                // lower vertex of the column to its left, so the strip turns without restarting.
                for(int column = columns - 1; column > 0; --column) {
                    vertices[position++] = (float)column / ((float)columns - 1.0F) * size + offset;
                    vertices[position++] = (float)(row + 1) / ((float)rows - 1.0F) * size + offset;
                    position += stride - 2;
                    vertices[position++] = (float)(column - 1) / ((float)columns - 1.0F) * size + offset;
                    vertices[position++] = (float)row / ((float)rows - 1.0F) * size + offset;
                    position += stride - 2;
                }
            }
        }

        // When rows is odd, the last strip row runs backward and ends at column 0 of its lower
        // line, so the vertex at column 0 of the top line closes it.
        if ((rows & 1) != 0 && rows > 2) {
            vertices[position++] = 0 / ((float)columns - 1.0F) * size + offset;
            vertices[position++] = (float)(rows - 1) / ((float)rows - 1.0F) * size + offset;
        }

        return vertices;
    }

    public static final float length(float[] vector, int offset) {
        return MatrixUtil.length(vector[offset + 0], vector[offset + 1], vector[offset + 2]);
    }

    // Grows a min (0..2) / max (4..6) bounding box to contain the point
    public static final void extendBounds(float[] bounds, int offset, float x, float y, float z) {
        // Only x, y and z are compared, and slots 3 and 7 are left alone. After resetBounds, the
        // first point sets both min and max.
        if (x < bounds[offset + 0]) {
            bounds[offset + 0] = x;
        }

        if (y < bounds[offset + 1]) {
            bounds[offset + 1] = y;
        }

        if (z < bounds[offset + 2]) {
            bounds[offset + 2] = z;
        }

        if (x > bounds[offset + 4]) {
            bounds[offset + 4] = x;
        }

        if (y > bounds[offset + 5]) {
            bounds[offset + 5] = y;
        }

        if (z > bounds[offset + 6]) {
            bounds[offset + 6] = z;
        }

    }

    /**
     * Byte 0 goes to out[2] and byte 2 to out[0], the reverse channel order of unpackRgba, while
     * alpha stays in byte 3.
     */
    public static final void unpackBgra(float[] out, int offset, long packed) {
        out[offset + 2] = (float)((0xffL & packed) >>> 0) / 255.0F;
        out[offset + 1] = (float)((0xff00L & packed) >>> 8) / 255.0F;
        out[offset + 0] = (float)((0xff0000L & packed) >>> 16) / 255.0F;
        out[offset + 3] = (float)((0xff000000L & packed) >>> 24) / 255.0F;
    }

    public static final void normalize(float[] out, int offset, float[] in, int inOffset) {
        float factor = 1.0F;
        float length = MatrixUtil.length(in[inOffset + 0], in[inOffset + 1], in[inOffset + 2]);
        // A length below 1e-10 keeps factor 1, so a zero vector stays zero instead of becoming
        // NaN. In-place use works because each component is read before it is written.
        if (!(length < 1.0E-10D)) {
            factor = 1.0F / length;
        }

        out[offset + 0] = in[inOffset + 0] * factor;
        out[offset + 1] = in[inOffset + 1] * factor;
        out[offset + 2] = factor * in[inOffset + 2];
    }

    public static final void subtract(float[] out, int offset, float[] a, int aOffset, float[] b, int bOffset) {
        out[offset + 0] = a[aOffset + 0] - b[bOffset + 0];
        out[offset + 1] = a[aOffset + 1] - b[bOffset + 1];
        out[offset + 2] = a[aOffset + 2] - b[bOffset + 2];
    }

    // Unnormalized normal of the triangle a, b, c
    public static final void faceNormal(float[] out, int offset, float[] a, int aOffset, float[] b, int bOffset, float[] c, int cOffset) {
        // Computes (b - a) x (c - a). For a at the origin, b = (1,0,0) and c = (0,1,0) it gives
        // (0, 0, 1), whose length is twice the triangle's area.
        float acX = c[cOffset + 0] - a[aOffset + 0];
        float acY = c[cOffset + 1] - a[aOffset + 1];
        float acZ = c[cOffset + 2] - a[aOffset + 2];
        float abX = b[bOffset + 0] - a[aOffset + 0];
        float abY = b[bOffset + 1] - a[aOffset + 1];
        float abZ = b[bOffset + 2] - a[aOffset + 2];
        out[offset + 0] = abY * acZ - abZ * acY;
        out[offset + 1] = abZ * acX - acZ * abX;
        out[offset + 2] = acY * abX - acX * abY;
    }

    public static final float dot(float[] a, int aOffset, float[] b, int bOffset) {
        return a[aOffset + 0] * b[bOffset + 0] + a[aOffset + 1] * b[bOffset + 1] + a[aOffset + 2] * b[bOffset + 2];
    }

    public static final long packBgra(float[] color, int offset) {
        // Unlike packRgba, the products are not masked, so components must lie in 0..1 to stay
        // within their own byte. The third float goes to byte 0.
        return (long)(color[offset + 2] * 255.0F) << 0 | (long)(color[offset + 1] * 255.0F) << 8 | (long)(color[offset + 0] * 255.0F) << 16 | (long)(color[offset + 3] * 255.0F) << 24;
    }

    public static final void unpackRgba(float[] out, int offset, long packed) {
        // Each byte k maps to out[offset + k] / 255, so 127 comes back as about 0.498 rather than
        // 0.5.
        out[offset + 0] = (float)((0xffL & packed) >>> 0) / 255.0F;
        out[offset + 1] = (float)((0xff00L & packed) >>> 8) / 255.0F;
        out[offset + 2] = (float)((0xff0000L & packed) >>> 16) / 255.0F;
        out[offset + 3] = (float)((0xff000000L & packed) >>> 24) / 255.0F;
    }

    public static final void add(float[] out, int offset, float[] a, int aOffset, float[] b, int bOffset) {
        out[offset + 0] = a[aOffset + 0] + b[bOffset + 0];
        out[offset + 1] = a[aOffset + 1] + b[bOffset + 1];
        out[offset + 2] = a[aOffset + 2] + b[bOffset + 2];
    }

    public static final long packRgba(float[] color, int offset) {
        return ((long)(color[offset + 0] * 255.0F) & 0xffL) << 0 | ((long)(color[offset + 1] * 255.0F) & 0xffL) << 8 | ((long)(color[offset + 2] * 255.0F) & 0xffL) << 16 | ((long)(color[offset + 3] * 255.0F) & 0xffL) << 24;
    }

    public static final void boundsCenter(float[] out, int offset, float[] bounds, int boundsOffset) {
        // All four slots are averaged. After resetBounds, any slot never extended averages
        // Float.MAX_VALUE and its negative to 0.
        out[offset + 0] = (bounds[boundsOffset + 4 + 0] + bounds[boundsOffset + 0]) / 2.0F;
        out[offset + 1] = (bounds[boundsOffset + 4 + 1] + bounds[boundsOffset + 1]) / 2.0F;
        out[offset + 2] = (bounds[boundsOffset + 4 + 2] + bounds[boundsOffset + 2]) / 2.0F;
        out[offset + 3] = (bounds[boundsOffset + 4 + 3] + bounds[boundsOffset + 3]) / 2.0F;
    }

    // Transforms a min/max bounding box by the matrix, keeping it axis aligned
    public static final void transformBounds(float[] out, int offset, float[] matrix, int matrixOffset, float[] bounds, int boundsOffset) {
        int targetOffset = 0;
        float[] target;
        // Bounds are read while the result builds up, so when out is exactly bounds the result
        // goes into a temporary array first.
        if (out == bounds && offset == boundsOffset) {
            target = new float[8];
        } else {
            targetOffset = offset;
            target = out;
        }

        // Both corners start from the translation column. Then each entry matrix[column * 4 + row]
        // adds its smaller product to min and its larger product to max.
        System.arraycopy(matrix, matrixOffset + 12, target, targetOffset + 0, 3);
        System.arraycopy(matrix, matrixOffset + 12, target, targetOffset + 4, 3);

        for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 3; ++column) {
                float fromMin = matrix[column * 4 + matrixOffset + row] * bounds[column + 0 + boundsOffset];
                float fromMax = matrix[column * 4 + matrixOffset + row] * bounds[column + 4 + boundsOffset];
                // A negative entry swaps which bound gives the minimum. Example: an entry of -1 on
                // a box with x in 1..3 gives -1 and -3, so -3 goes to min and -1 to max.
                if (fromMin < fromMax) {
                    target[row + targetOffset + 0] += fromMin;
                    target[row + targetOffset + 4] += fromMax;
                } else {
                    target[row + targetOffset + 0] += fromMax;
                    target[row + targetOffset + 4] += fromMin;
                }
            }
        }

        if (target != out) {
            System.arraycopy(target, targetOffset, out, offset, 8);
        }

    }

    public static void resetBounds(float[] bounds, int offset) {
        // Minimum starts at the largest float and maximum at its negative, so the first
        // extendBounds call replaces both.
        bounds[offset + 0] = Float.MAX_VALUE;
        bounds[offset + 1] = Float.MAX_VALUE;
        bounds[offset + 2] = Float.MAX_VALUE;
        bounds[offset + 3] = Float.MAX_VALUE;
        bounds[offset + 4] = -Float.MAX_VALUE;
        bounds[offset + 5] = -Float.MAX_VALUE;
        bounds[offset + 6] = -Float.MAX_VALUE;
        bounds[offset + 7] = -Float.MAX_VALUE;
    }

    // Extracts four normalized side planes (x - , x + , y + , y -) from the matrix
    public static void frustumPlanes(float[] out, int offset, float[] matrix, int matrixOffset) {
        // matrix[3], [7], [11] and [15] form the fourth row, and each plane adds the first or
        // second row to it or subtracts that row from it.
        float x = matrix[matrixOffset + 3] - matrix[matrixOffset + 0];
        float y = matrix[matrixOffset + 7] - matrix[matrixOffset + 4];
        float z = matrix[matrixOffset + 11] - matrix[matrixOffset + 8];
        float w = matrix[matrixOffset + 15] - matrix[matrixOffset + 12];
        float length = (float)Math.sqrt(x * x + y * y + z * z);
        out[offset + 0 + 0] = x / length;
        out[offset + 0 + 1] = y / length;
        out[offset + 0 + 2] = z / length;
        // The constant is stored negated and divided by the same length, so a point p satisfies a
        // plane when dot(normal, p) is at least this value. For this plane that means clip x <= w;
        // the next three give x >= -w, y >= -w and y <= w.
        out[offset + 0 + 3] = -w / length;
        x = matrix[matrixOffset + 3] + matrix[matrixOffset + 0];
        y = matrix[matrixOffset + 7] + matrix[matrixOffset + 4];
        z = matrix[matrixOffset + 11] + matrix[matrixOffset + 8];
        w = matrix[matrixOffset + 15] + matrix[matrixOffset + 12];
        length = (float)Math.sqrt(x * x + y * y + z * z);
        out[offset + 4 + 0] = x / length;
        out[offset + 4 + 1] = y / length;
        out[offset + 4 + 2] = z / length;
        out[offset + 4 + 3] = -w / length;
        x = matrix[matrixOffset + 3] + matrix[matrixOffset + 1];
        y = matrix[matrixOffset + 7] + matrix[matrixOffset + 5];
        z = matrix[matrixOffset + 11] + matrix[matrixOffset + 9];
        w = matrix[matrixOffset + 15] + matrix[matrixOffset + 13];
        length = (float)Math.sqrt(x * x + y * y + z * z);
        out[offset + 8 + 0] = x / length;
        out[offset + 8 + 1] = y / length;
        out[offset + 8 + 2] = z / length;
        out[offset + 8 + 3] = -w / length;
        x = matrix[matrixOffset + 3] - matrix[matrixOffset + 1];
        y = matrix[matrixOffset + 7] - matrix[matrixOffset + 5];
        z = matrix[matrixOffset + 11] - matrix[matrixOffset + 9];
        w = matrix[matrixOffset + 15] - matrix[matrixOffset + 13];
        length = (float)Math.sqrt(x * x + y * y + z * z);
        out[offset + 12 + 0] = x / length;
        out[offset + 12 + 1] = y / length;
        out[offset + 12 + 2] = z / length;
        out[offset + 12 + 3] = -w / length;
    }

    public static final void transformPoint(float[] out, int offset, float[] matrix, int matrixOffset, float[] point, int pointOffset) {
        // Products are summed in double before rounding. The point's w is taken as 1 and the
        // matrix's bottom row is ignored, so no perspective divide happens.
        double x = point[pointOffset + 0];
        double y = point[pointOffset + 1];
        double z = point[pointOffset + 2];
        out[offset + 0] = (float)(matrix[matrixOffset + 0 + 0] * x + matrix[matrixOffset + 4 + 0] * y + matrix[matrixOffset + 8 + 0] * z + matrix[matrixOffset + 12 + 0]);
        out[offset + 1] = (float)(matrix[matrixOffset + 0 + 1] * x + matrix[matrixOffset + 4 + 1] * y + matrix[matrixOffset + 8 + 1] * z + matrix[matrixOffset + 12 + 1]);
        out[offset + 2] = (float)(matrix[matrixOffset + 0 + 2] * x + matrix[matrixOffset + 4 + 2] * y + matrix[matrixOffset + 8 + 2] * z + matrix[matrixOffset + 12 + 2]);
    }

    public static final float boundsRadius(float[] bounds, int offset) {
        // Half of what MatrixUtil.length gives for the box's x, y and z spans; slots 3 and 7 are
        // not used.
        return MatrixUtil.length(bounds[offset + 4] - bounds[offset + 0], bounds[offset + 5] - bounds[offset + 1], bounds[offset + 6] - bounds[offset + 2]) / 2.0F;
    }
}
