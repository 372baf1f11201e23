package com.galvinia.util.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MatrixUtilTest {

    // The scene normaliser of SceneRecordStore and PfScene: identity, scale, translate(-centre), in place
    @Test
    public void normalizerScalesAfterCentring() {
        float[] m = new float[16];
        MatrixUtil.setIdentity(m, 0);
        MatrixUtil.scale(m, 0, 2.0F, 2.0F, 2.0F);
        MatrixUtil.translate(m, 0, -1.0F, -2.0F, -3.0F);
        float[] bounds = {1, 2, 3, 0, 3, 4, 5, 0};
        VectorMath.transformBounds(bounds, 0, m, 0, bounds, 0);
        assertArrayEquals(new float[] {0, 0, 0, 4, 4, 4}, new float[] {bounds[0], bounds[1], bounds[2], bounds[4], bounds[5], bounds[6]}, 1e-5F);
    }

    // Callers pass the result array as an input too (ModelExporter: multiply(scratch, 0, scratch, 16, tmp, 0))
    @Test
    public void multiplyAndInvertWithTheResultAsInput() {
        float[] m = new float[32];
        MatrixUtil.setIdentity(m, 16);
        MatrixUtil.rotate(m, 16, 90.0F, 0.0F, 0.0F, 1.0F);
        MatrixUtil.translate(m, 16, 5.0F, 0.0F, 0.0F);
        float[] copy = new float[16];
        System.arraycopy(m, 16, copy, 0, 16);
        MatrixUtil.invertMatrix(m, 0, m, 16);
        MatrixUtil.multiply(m, 16, m, 16, m, 0);
        float[] identity = new float[16];
        MatrixUtil.setIdentity(identity, 0);
        assertArrayEquals(identity, java.util.Arrays.copyOfRange(m, 16, 32), 1e-5F);
        // Rotation then translation: the origin goes to R * (5, 0, 0) = (0, 5, 0)
        assertEquals(5.0F, copy[13], 1e-5F);
        assertFalse(MatrixUtil.invertMatrix(m, 0, new float[16], 0));
    }

    // multiply(out, first, then): the renderer's look-at then projection, the record store's model then normaliser
    @Test
    public void multiplyAppliesTheFirstMatrixFirst() {
        float[] scale = new float[16];
        float[] move = new float[16];
        MatrixUtil.setIdentity(scale, 0);
        MatrixUtil.scale(scale, 0, 2.0F, 2.0F, 2.0F);
        MatrixUtil.setIdentity(move, 0);
        MatrixUtil.translate(move, 0, 1.0F, 0.0F, 0.0F);
        float[] out = new float[16];
        MatrixUtil.multiply(out, 0, scale, 0, move, 0);
        assertEquals(1.0F, out[12], 0.0F);
        assertEquals(2.0F, out[0], 0.0F);
    }

    // VectorMath.rotate turns a vector by Euler angles through MatrixUtil
    @Test
    public void eulerRotationOfAVector() {
        float[] v = {1.0F, 0.0F, 0.0F};
        VectorMath.rotate(v, 0, v, 0, 0.0F, 0.0F, 90.0F);
        assertArrayEquals(new float[] {0, 1, 0}, v, 1e-5F);
    }

    // A camera at +z looking at the origin sees the origin straight ahead, at distance 10
    @Test
    public void lookAtPutsTheTargetOnTheViewAxis() {
        float[] m = new float[16];
        MatrixUtil.setLookAt(m, 0, 0, 0, 10, 0, 0, 0, 0, 1, 0);
        assertArrayEquals(new float[] {0, 0, -10}, new float[] {m[12], m[13], m[14]}, 1e-5F);
        assertEquals(5.0F, MatrixUtil.length(3.0F, 4.0F, 0.0F), 1e-6F);
    }

    // A notched square facing down the z axis is cut into ears that cover it once: area 16 - 6
    @Test
    public void earsOfAConcavePolygonFacingDownZ() {
        float[] p = { 0, 4, 0, 3, 1, 0, 4, 4, 0, 4, 0, 0, 0, 0, 0 }, ear = new float[16];
        VectorMath.polygonNormal(ear, 12, p, 3, 5);
        float area = 0;
        for (int n = 5; n >= 3 && VectorMath.clipEar(p, 3, n, ear); n--)
            area += Math.abs((ear[4] - ear[0]) * (ear[9] - ear[1]) - (ear[5] - ear[1]) * (ear[8] - ear[0])) / 2;
        assertEquals(10.0F, area, 1e-5F);
    }
}
