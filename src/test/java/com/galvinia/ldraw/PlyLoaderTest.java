/*
 * Checks PlyLoader.loadPly on ASCII PLY with per-vertex colours and on binary PLY in both byte
 * orders. VERTEX and FACE are the shared header parts: three vertices of float x, y and z, and one
 * face whose index list is a uchar count followed by int indices; FACE also closes the header.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;

public class PlyLoaderTest {

    private static final String VERTEX = "element vertex 3\nproperty float x\nproperty float y\nproperty float z\n";
    private static final String FACE = "element face 1\nproperty list uchar int vertex_indices\nend_header\n";

    @Test
    public void asciiWithVertexColours() throws Exception {
        // An element other than vertex and face (edges) between them: its rows are skipped.
        String ply = "ply\nformat ascii 1.0\n" + VERTEX + "property uchar red\nproperty uchar green\nproperty uchar blue\n"
                + "element edge 1\nproperty int vertex1\nproperty int vertex2\n" + FACE
                + "0 0 0 255 0 0\n1 0 0 0 255 0\n0 1 0 0 0 255\n0 1\n3 0 1 2\n";
        RecordingSink sink = new RecordingSink();
        assertEquals(1, PlyLoader.loadPly(new ByteArrayInputStream(ply.getBytes()), sink));
        // Colour bytes are scaled from 0..255 to 0..1, so 255 arrives as 1.0; each colour is sent
        // after the vertex count.
        assertEquals(Arrays.asList("vertices 3", "colour 0 1.0 0.0 0.0", "colour 1 0.0 1.0 0.0", "colour 2 0.0 0.0 1.0"), sink.events);
        assertArrayEquals(new float[] { 1, 0, 0 }, sink.vertices.get(1), 0);
        assertEquals(Arrays.asList("null:[0, 1, 2]"), sink.faces);
    }

    @Test
    public void binaryInBothByteOrders() throws Exception {
        for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
            String format = order == ByteOrder.LITTLE_ENDIAN ? "binary_little_endian" : "binary_big_endian";
            // Three vertices of three 4-byte floats take 36 bytes; the face row is a 1-byte count
            // and three 4-byte ints, 13 bytes.
            ByteBuffer body = ByteBuffer.allocate(36 + 13).order(order);
            body.putFloat(0).putFloat(0).putFloat(0).putFloat(2).putFloat(0).putFloat(0).putFloat(0).putFloat(2).putFloat(0);
            // The indices are written in reverse, 2, 1, 0, so the expected face shows they arrive
            // in file order.
            body.put((byte) 3).putInt(2).putInt(1).putInt(0);
            ByteArrayOutputStream ply = new ByteArrayOutputStream();
            ply.write(("ply\nformat " + format + " 1.0\n" + VERTEX + FACE).getBytes());
            ply.write(body.array());
            RecordingSink sink = new RecordingSink();
            assertEquals(1, PlyLoader.loadPly(new ByteArrayInputStream(ply.toByteArray()), sink));
            assertEquals(3, sink.vertices.size());
            // Vertex 2 was written as (0, 2, 0) and arrives unchanged, so no axes are swapped for
            // PLY.
            assertArrayEquals(new float[] { 0, 2, 0 }, sink.vertices.get(2), 0);
            assertEquals(Arrays.asList("null:[2, 1, 0]"), sink.faces);
        }
    }
}
