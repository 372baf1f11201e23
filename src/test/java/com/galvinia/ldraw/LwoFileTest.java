/*
 * Writes a small big-endian LWOB form and checks what LwoFile.loadLwo passes to a RecordingSink:
 * three points, one triangle on the surface Red, and that surface's colour.
 */
package com.galvinia.ldraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class LwoFileTest {

    @Test
    public void lwobMeshWithSurfaceColour() {
        // ByteBuffer starts out big endian, the order this form uses; the form written below takes
        // 108 of the 128 bytes.
        ByteBuffer b = ByteBuffer.allocate(128);   // big endian
        b.put("FORM".getBytes()).putInt(0).put("LWOB".getBytes());
        b.put("PNTS".getBytes()).putInt(36).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(2);
        b.put("SRFS".getBytes()).putInt(4).put("Red\0".getBytes());
        // A polygon record: vertex count 3, indices 0, 1, 2, then surface number 1, which the
        // expected face resolves to Red; its trailing " -" shows the loader passes a negative
        // count.
        b.put("POLS".getBytes()).putInt(10).putShort((short) 3).putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 1);
        b.put("SURF".getBytes()).putInt(14).put("Red\0".getBytes()).put("COLR".getBytes()).putShort((short) 4).put(new byte[] { (byte) 200, 100, 50, 0 });
        // The FORM size, written as 0 above, is patched to the bytes after the size field: 108 - 8
        // = 100.
        b.putInt(4, b.position() - 8);
        RecordingSink sink = new RecordingSink();
        assertEquals(1, LwoFile.loadLwo(new ByteArrayInputStream(Arrays.copyOf(b.array(), b.position())), 0, sink));
        assertEquals(3, sink.vertices.size());
        // Point 2 is stored as (0, 1, 2) and reaches the sink with only z negated.
        assertArrayEquals(new float[] { 0, 1, -2 }, sink.vertices.get(2), 0);
        assertEquals(Arrays.asList("Red:[0, 1, 2] -"), sink.faces);
        // COLR bytes are unsigned: 200 is 0.78, not negative.
        assertArrayEquals(new float[] { 200 / 255f, 100 / 255f, 50 / 255f }, Arrays.copyOfRange(sink.materials.get("Red"), 4, 7), 1e-6f);
    }
}
