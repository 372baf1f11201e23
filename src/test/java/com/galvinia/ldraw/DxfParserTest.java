/*
 * Checks DxfParser on small DXF texts built from alternating group codes and values, with a
 * RecordingSink catching what the parser sends. One test reads a coloured 3DFACE and checks the
 * face and its material. The other reads a polyface-mesh POLYLINE and checks the order of object
 * events, the stored vertices and the face's indices.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

public class DxfParserTest {

    /**
     * Joins the pairs with newlines so each code and each value sits on its own line, and requires
     * the parser's result to be 1 before the sink is inspected.
     */
    private static RecordingSink parse(String... pairs) {
        RecordingSink sink = new RecordingSink();
        assertEquals(1, DxfParser.parse(new ByteArrayInputStream(String.join("\n", pairs).getBytes()), sink));
        return sink;
    }

    @Test
    public void coloured3dFaceIsSentOnce() {
        RecordingSink sink = parse("0", "SECTION", "2", "ENTITIES", "0", "3DFACE", "8", "L1", "62", "1",
                "10", "0", "20", "0", "30", "0", "11", "1", "21", "0", "31", "0",
                "12", "0", "22", "1", "32", "0", "13", "0", "23", "1", "33", "0", "0", "ENDSEC", "0", "EOF");
        assertEquals(Arrays.asList("1:[0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0] 4"), sink.faces);
        // Colour number 1 is red, and the colour block at 4 is opaque.
        float[] red = sink.materials.get("1");
        assertArrayEquals(new float[] { 1, 0, 0, 1, 0.1f, 0, 0, 1 }, Arrays.copyOf(red, 8), 1e-6f);
    }

    @Test
    public void polyfaceMeshBecomesAnObject() {
        // In DXF, flag 64 marks a polyface mesh, vertex flag 192 a position, and 128 a face record
        // whose 71 to 73 codes are 1-based vertex indices: 1, 2, 3 here become [0, 1, 2].
        RecordingSink sink = parse("0", "POLYLINE", "8", "L", "66", "1", "70", "64", "71", "3", "72", "1",
                "0", "VERTEX", "10", "0", "20", "0", "30", "0", "70", "192",
                "0", "VERTEX", "10", "1", "20", "0", "30", "0", "70", "192",
                "0", "VERTEX", "10", "0", "20", "1", "30", "0", "70", "192",
                "0", "VERTEX", "10", "0", "20", "0", "30", "0", "70", "128", "71", "1", "72", "2", "73", "3",
                "0", "SEQEND", "0", "EOF");
        assertEquals(Arrays.asList("end 0", "end null", "begin 1", "vertices 3"), sink.events);
        assertArrayEquals(new float[] { 0, 1, 0 }, sink.vertices.get(2), 0);
        assertEquals(Arrays.asList("null:[0, 1, 2]"), sink.faces);
    }
}
