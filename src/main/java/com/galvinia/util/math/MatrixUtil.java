/*
 * Static helpers for 4x4 transforms stored at an offset inside caller-owned float arrays, with no
 * shared state between calls. setLookAt builds a view matrix from setIdentity and translate. The
 * three rotate overloads all go through setRotate and multiply. multiply, rotate, invertMatrix and
 * transformVector read their inputs into locals or temporaries before writing, so a caller may
 * pass the same array as input and output. Each array must hold at least 16 floats from its
 * offset, or 3 for vectors.
 */
package com.galvinia.util.math;

// Column-major 4x4 float matrices, element (row, column) at column * 4 + row, as android.opengl.Matrix.
// The result array may also be an input: results are built in a temporary first.
public final class MatrixUtil {

    /**
     * Plain Euclidean norm with no guard against float overflow; setRotate uses it to normalize
     * the rotation axis.
     */
    public static final float length(float x, float y, float z) {
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    public static final void setIdentity(float[] matrix, int offset) {
        for (int i = 0; i < 16; i++) {
            // Diagonal element (i, i) sits at i * 4 + i, so indices 0, 5, 10 and 15 are exactly
            // the ones where i % 5 == 0.
            matrix[offset + i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    // out = then * first: the transform that applies first, then then (SceneRecordStore's model then
    // normalizer, PfRepView's look-at then projection)
    public static final void multiply(float[] out, int offset, float[] first, int firstOffset, float[] then, int thenOffset) {
        // Without this temporary, writing straight into out would overwrite entries of first or
        // then that later iterations still read whenever out aliases them.
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    // Element (row, column) of then * first is the sum over k of then(row, k) *
                    // first(k, column), located at k * 4 + row and column * 4 + k.
                    sum += then[thenOffset + k * 4 + row] * first[firstOffset + column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        System.arraycopy(result, 0, out, offset, 16);
    }

    // Rotates the direction in by the upper 3x3 of the matrix; out may be in
    public static final void transformVector(float[] out, int offset, float[] in, int inOffset, float[] matrix, int matrixOffset) {
        // The components are copied before any write, which is what lets out be the same array as
        // in.
        float x = in[inOffset + 0];
        float y = in[inOffset + 1];
        float z = in[inOffset + 2];
        for (int row = 0; row < 3; row++) {
            // The vector is taken with w = 0, so elements 12 to 14 are ignored; a pure translation
            // matrix returns the direction unchanged.
            out[offset + row] = matrix[matrixOffset + row] * x + matrix[matrixOffset + 4 + row] * y + matrix[matrixOffset + 8 + row] * z;
        }
    }

    // Inverse by cofactors; false, leaving out unchanged, when the matrix is singular
    public static final boolean invertMatrix(float[] out, int offset, float[] in, int inOffset) {
        // Working on a copy keeps in intact when it aliases out, and out is written only after the
        // determinant check passes.
        float[] m = new float[16];
        System.arraycopy(in, inOffset, m, 0, 16);
        float[] inv = new float[16];
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        // m[0] to m[3] are column 0 and inv[0], inv[4], inv[8], inv[12] are their cofactors, so
        // this is the expansion along that column.
        float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        // Only an exact zero is rejected; a nearly singular matrix still passes and is divided by
        // its tiny determinant.
        if (det == 0.0F) {
            return false;
        }

        for (int i = 0; i < 16; i++) {
            out[offset + i] = inv[i] / det;
        }
        return true;
    }

    // matrix = matrix * T(x, y, z)
    public static final void translate(float[] matrix, int offset, float x, float y, float z) {
        for (int row = 0; row < 4; row++) {
            // Only column 3 changes, becoming col0 * x + col1 * y + col2 * z + col3; on an
            // identity matrix translate(1, 2, 3) sets elements 12 to 14 to 1, 2, 3 and leaves 15
            // at 1.
            matrix[offset + 12 + row] += matrix[offset + row] * x + matrix[offset + 4 + row] * y + matrix[offset + 8 + row] * z;
        }
    }

    // matrix = matrix * S(x, y, z)
    public static final void scale(float[] matrix, int offset, float x, float y, float z) {
        for (int row = 0; row < 4; row++) {
            // Post-multiplying by a scale scales columns 0 to 2 only, so an existing translation
            // in column 3 is left unscaled.
            matrix[offset + row] *= x;
            matrix[offset + 4 + row] *= y;
            matrix[offset + 8 + row] *= z;
        }
    }

    // Rotation of angle degrees around the axis (x, y, z)
    public static final void setRotate(float[] matrix, int offset, float angle, float x, float y, float z) {
        // A zero-length axis leaves the plain identity rather than dividing by zero.
        setIdentity(matrix, offset);
        float length = length(x, y, z);
        if (length == 0.0F) {
            return;
        }

        // The axis must be unit length for the formula below to give an orthonormal rotation.
        x /= length;
        y /= length;
        z /= length;
        double radians = Math.toRadians(angle);
        float s = (float)Math.sin(radians);
        float c = (float)Math.cos(radians);
        float t = 1.0F - c;
        // Axis-angle formula written in column-major order, with elements 3, 7, 11 and 12 to 15
        // kept from setIdentity. For 90 degrees about (0, 0, 1), c = 0, s = 1 and t = 1, giving
        // m[1] = 1 and m[4] = -1, so x maps onto y.
        matrix[offset + 0] = x * x * t + c;
        matrix[offset + 1] = y * x * t + z * s;
        matrix[offset + 2] = z * x * t - y * s;
        matrix[offset + 4] = x * y * t - z * s;
        matrix[offset + 5] = y * y * t + c;
        matrix[offset + 6] = z * y * t + x * s;
        matrix[offset + 8] = x * z * t + y * s;
        matrix[offset + 9] = y * z * t - x * s;
        matrix[offset + 10] = z * z * t + c;
    }

    // out = in * R(angle, x, y, z)
    public static final void rotate(float[] out, int offset, float[] in, int inOffset, float angle, float x, float y, float z) {
        float[] rotation = new float[16];
        setRotate(rotation, 0, angle, x, y, z);
        // multiply takes rotation as first and in as then, giving in * rotation, so the rotation
        // acts on points before in does.
        multiply(out, offset, rotation, 0, in, inOffset);
    }

    // matrix = matrix * R(angle, x, y, z)
    public static final void rotate(float[] matrix, int offset, float angle, float x, float y, float z) {
        rotate(matrix, offset, matrix, offset, angle, x, y, z);
    }

    // matrix = matrix * Rx(x) * Ry(y) * Rz(z), Euler angles in degrees
    public static final void rotate(float[] matrix, int offset, float x, float y, float z) {
        // Each call post-multiplies, so a point is turned about z first, then y, then x.
        rotate(matrix, offset, x, 1.0F, 0.0F, 0.0F);
        rotate(matrix, offset, y, 0.0F, 1.0F, 0.0F);
        rotate(matrix, offset, z, 0.0F, 0.0F, 1.0F);
    }

    // View matrix of an eye at (eyeX, eyeY, eyeZ) looking at (centerX, centerY, centerZ), as gluLookAt
    public static final void setLookAt(float[] matrix, int offset, float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        float[] f = {centerX - eyeX, centerY - eyeY, centerZ - eyeZ};
        VectorMath.normalize(f, 0, f, 0);
        // s is the cross product f × up and u is s × f; u needs no normalizing because s and f are
        // unit length and perpendicular.
        float[] s = {f[1] * upZ - f[2] * upY, f[2] * upX - f[0] * upZ, f[0] * upY - f[1] * upX};
        VectorMath.normalize(s, 0, s, 0);
        float[] u = {s[1] * f[2] - s[2] * f[1], s[2] * f[0] - s[0] * f[2], s[0] * f[1] - s[1] * f[0]};
        setIdentity(matrix, offset);
        // s, u and -f fill rows 0 to 2, which is the transpose of the camera basis and so its
        // inverse rotation.
        for (int column = 0; column < 3; column++) {
            matrix[offset + column * 4 + 0] = s[column];
            matrix[offset + column * 4 + 1] = u[column];
            matrix[offset + column * 4 + 2] = -f[column];
        }
        // Post-multiplying by T(-eye) moves the eye to the origin before rotating. For an eye at
        // (0, 0, 5) looking at the origin with up (0, 1, 0), s = (1, 0, 0), u = (0, 1, 0) and
        // element 14 becomes -5.
        translate(matrix, offset, -eyeX, -eyeY, -eyeZ);
    }
}
