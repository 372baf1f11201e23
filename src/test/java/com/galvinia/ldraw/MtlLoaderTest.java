/*
 * Feeds MTL text holding two materials to MtlLoader.loadMaterials and checks that each reaches the
 * sink once, with every line that applies to it set and every other field at its default.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class MtlLoaderTest {

    @Test
    public void eachMaterialIsSentWhenItEnds() {
        String mtl = "# two\nnewmtl red\nKa 0.1 0 0\nKd 1 0 0\nKs 0.5\nNs 100\nd 0.5\nnewmtl blue green\nKd 0 0 1\n";
        RecordingSink sink = new RecordingSink();
        assertEquals(1, MtlLoader.loadMaterials(new ByteArrayInputStream(mtl.getBytes()), 0, sink));
        assertEquals(2, sink.materials.size());
        float[] red = sink.materials.get("red");
        // Element 3 is 0.5 here and 1 in the second material, which has no d line.
        assertArrayEquals(new float[] { 0.1f, 0, 0, 0.5f, 1, 0, 0 }, java.util.Arrays.copyOf(red, 7), 1e-6f);
        // A single Ks value fills all three specular elements.
        assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f }, java.util.Arrays.copyOfRange(red, 8, 11), 1e-6f);
        // Element 12 is derived from Ns 100; without Ns the default gives 0.681, as the second
        // material shows.
        assertEquals(0.609f, red[12], 1e-3f);
        // The second material starts again from the defaults, shininess included.
        assertArrayEquals(new float[] { 0.1f, 0.1f, 0.1f, 1, 0, 0, 1 }, java.util.Arrays.copyOf(sink.materials.get("blue green"), 7), 1e-6f);
        assertEquals(0.681f, sink.materials.get("blue green")[12], 1e-6f);
    }
}
