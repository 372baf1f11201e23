/*
 * Checks that BinaryWriter and BinaryReader agree on byte order and layout, once through in-memory
 * streams and once through a RandomAccessFile patched by seeking back. writeAll and readAll are a
 * matched pair: readAll consumes exactly what writeAll writes, in the same order, so any change to
 * one needs the same change to the other.
 */
package com.galvinia.util.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import org.junit.Test;

public class BinaryIoTest {

    private static void writeAll(BinaryWriter w) throws Exception {
        w.writeIntLE(0x12345678);
        w.writeIntBE(0x12345678);
        w.writeShortLE(-2);
        w.writeShortBE((short)0x0102);
        w.writeFloat(1.5F);
        w.writeFormatted("%.2f", 0.5F);
        w.writeNewline();
    }

    private static void readAll(BinaryReader r) throws Exception {
        assertEquals(0x12345678, r.readIntLE());
        assertEquals(0x12345678, r.readIntBE());
        assertEquals(-2, r.readShortLE());
        assertEquals(0x0102, r.readShortBE());
        assertEquals(1.5F, r.readFloat(), 0.0F);
        // readLine has to stop at the newline that writeNewline wrote, so the formatted text comes
        // back as "0.50".
        assertEquals("0.50", r.readLine());
    }

    @Test
    public void streamRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BinaryWriter w = new BinaryWriter(bytes);
        writeAll(w);
        // The writer is closed before the array is taken, so the bytes read back include
        // everything written.
        w.close();
        readAll(new BinaryReader(new ByteArrayInputStream(bytes.toByteArray())));
    }

    // The mapped file grows past its first 64 bytes and is cut back to what was written;
    // seek patches a header, as the exporters do for chunk sizes
    @Test
    public void mappedFileGrowsAndIsTruncated() throws Exception {
        File f = File.createTempFile("bin", ".dat");
        BinaryWriter w = new BinaryWriter(new RandomAccessFile(f, "rw"));
        w.writeIntLE(0);
        for (int i = 0; i < 100; i++) {
            w.writeIntLE(i);
        }
        // Keeping the end position lets the writer come back here after patching the count at
        // offset 0; otherwise writeAll would overwrite the loop's values.
        long end = w.getPosition();
        w.seek(0);
        w.writeIntLE(100);
        w.seek(end);
        writeAll(w);
        w.close();
        // The length is 4 count bytes plus 400 loop bytes, plus writeAll's 21: 4+4+2+2+4 for the
        // numbers, 4 for "0.50" and 1 for the newline.
        assertEquals(4 + 400 + 21, f.length());
        BinaryReader r = new BinaryReader(new FileInputStream(f));
        assertEquals(100, r.readIntLE());
        // This skips the hundred loop integers, so readAll starts at offset 404.
        r.skip(400);
        readAll(r);
        r.close();
        f.delete();
    }

    // PlyLoader reads a big-endian double as readLongBE; 0.1 ends in the byte 0x9A
    @Test
    public void bigEndianLongWithAHighLastByte() throws Exception {
        BinaryReader r = new BinaryReader(new ByteArrayInputStream(java.nio.ByteBuffer.allocate(8).putDouble(0.1).array()));
        assertEquals(0.1, Double.longBitsToDouble(r.readLongBE()), 0.0);
    }
}
