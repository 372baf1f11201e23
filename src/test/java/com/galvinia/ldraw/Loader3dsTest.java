/*
 * Builds a small chunked little-endian model in memory and checks what Loader3ds.load3ds sends to
 * a RecordingSink: one material named red and one triangle mesh. chunk wraps already packed parts
 * in a head, le packs the field values, and the test nests chunks inside chunks to form the whole
 * file.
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

public class Loader3dsTest {

    // A chunk: 16-bit id, 32-bit length including the 6-byte head, then data and children
    private static byte[] chunk(int id, byte[]... parts) {
        // The body is gathered first because the head's length must include it: the head is a
        // 2-byte id plus a 4-byte length, so three colour bytes make a 9-byte chunk.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        return ByteBuffer.allocate(6 + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) id).putInt(6 + body.size()).put(body.toByteArray()).array();
    }

    /**
     * Packs values in order: a Float as 4 bytes, a Short as 2, anything else cast to String and
     * written with a closing zero byte; more than 64 bytes overflows the buffer.
     */
    private static byte[] le(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            if (v instanceof Float) b.putFloat((Float) v); else if (v instanceof Short) b.putShort((Short) v); else b.put(((String) v).getBytes()).put((byte) 0);
        }
        // Only the bytes written are kept, so le("red") gives 4 bytes: the three letters and the
        // zero.
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void meshWithMaterial() {
        // The mesh holds three vertices, one face of indices 0, 1, 2 followed by a 0, and a list
        // naming red with one entry, face 0; the material's colour is the byte triple 255, 0, 0.
        byte[] file = chunk(0x4D4D, chunk(0x3D3D,
                chunk(0xAFFF, chunk(0xA000, le("red")), chunk(0xA020, chunk(0x0011, new byte[] { (byte) 255, 0, 0 }))),
                chunk(0x4000, le("tri"), chunk(0x4100,
                        chunk(0x4110, le((short) 3, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 2f, 3f)),
                        chunk(0x4120, le((short) 1, (short) 0, (short) 1, (short) 2, (short) 0),
                                chunk(0x4130, le("red", (short) 1, (short) 0)))))));
        RecordingSink sink = new RecordingSink();
        assertEquals(1, Loader3ds.load3ds(new ByteArrayInputStream(file), 0, sink));
        // Elements 4 to 7 of the recorded material are the colour, with byte 255 scaled to 1 and a
        // fourth value of 1.
        assertArrayEquals(new float[] { 1, 0, 0, 1 }, Arrays.copyOfRange(sink.materials.get("red"), 4, 8), 0);
        assertEquals(Arrays.asList("begin tri", "vertices 3", "end tri", "end null"), sink.events);
        // Vertex 2 is written as (1, 2, 3): x is kept, y takes the old z, and z takes the old y
        // negated.
        assertArrayEquals(new float[] { 1, 3, -2 }, sink.vertices.get(2), 0);   // z up becomes y up
        assertEquals(Arrays.asList("red:[0, 1, 2]"), sink.faces);
    }
}
