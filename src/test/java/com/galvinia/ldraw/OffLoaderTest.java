/*
 * Checks OffLoader.loadOff on a square given as a triangle and a quad, with a comment line after
 * the header, and that the same text headed COFF instead of OFF makes it return 0.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

public class OffLoaderTest {

    @Test
    public void loadsVerticesAndFaces() {
        String off = "OFF\n# square\n4 2 0\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n3 0 1 2\n4 0 1 2 3\n";
        RecordingSink sink = new RecordingSink();
        assertEquals(1, OffLoader.loadOff(new ByteArrayInputStream(off.getBytes()), 0, sink));
        assertEquals(Arrays.asList("vertices 4"), sink.events);
        assertArrayEquals(new float[] { 1, 1, 0 }, sink.vertices.get(2), 0);
        // The first number on a face line is its vertex count, so 3 0 1 2 gives three indices and
        // 4 0 1 2 3 four; no material is given, so it records as null.
        assertEquals(Arrays.asList("null:[0, 1, 2]", "null:[0, 1, 2, 3]"), sink.faces);

        assertEquals(0, OffLoader.loadOff(new ByteArrayInputStream(("C" + off).getBytes()), 0, new RecordingSink()));
    }
}
