/*
 * Writes little- and big-endian primitives and ASCII text either to an OutputStream or to a
 * RandomAccessFile. Stream mode wraps the stream in a buffered DataOutputStream. File mode maps
 * the file into memory and grows the mapping on demand, falling back to plain RandomAccessFile
 * writes if mapping fails. Every typed write packs bytes into the shared scratch array and goes
 * through write(byte[], int, int), which picks the mapping or output. close must be called: it
 * trims the mapped file to the write position and flushes the buffered stream.
 */
package com.galvinia.util.io;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class BinaryWriter {
		
	private RandomAccessFile raf;
	/**
	 * Target for writes when there is no mapping: the buffered stream in stream mode, the file
	 * itself in file mode.
	 */
	private DataOutput output;
	private DataOutputStream out;
	
	private final byte[] scratch = new byte[8];
	
	public BinaryWriter(OutputStream stream) {
		out = new DataOutputStream(new BufferedOutputStream(stream));
		raf = null;
		output = out;
	}
	
	/**
	 * Non-null only while file mode has a working mapping; every write method checks it first.
	 */
	private MappedByteBuffer buf;
	
	public BinaryWriter(RandomAccessFile f) throws IOException {
		raf = f;
		out = null;
		output = f;
		// Truncates or extends the file to 64 bytes before mapping that region, so any earlier
		// content past 64 bytes is lost.
		raf.setLength(64);
		try {
			buf = (MappedByteBuffer)f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 64).order(ByteOrder.nativeOrder());
		} catch (Exception e) {
			// With no mapping, each write goes straight to the RandomAccessFile through output.
			buf = null;
		}
	}
	
	/**
	 * Grows the mapping to the needed end plus 65535 bytes: at position 60 a request for 8 bytes
	 * needs 68, over a 64-byte mapping, so the file becomes 65603 bytes. It does nothing in stream
	 * mode or when the bytes fit.
	 */
	private void ensureCapacity(long size) throws IOException {
		if (buf == null) return;
		
		long start = buf.position();
		long pos = start + size;

		if (pos > buf.capacity()) { // extend the mapping and restore the write position
			long newsize = pos + 65535;
			// The written bytes are forced out and the old mapping's reference dropped before the
			// resize, with a GC request so that mapping can be released.
			buf.force();
			buf = null;
			System.gc();
			raf.setLength(newsize);
			// Remapping starts at position 0, so the old write position is put back right after.
			buf = (MappedByteBuffer)raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, newsize).order(ByteOrder.nativeOrder());
			((Buffer) buf).position((int)start);
		}		
	}
	
	public long getPosition() throws IOException {
		// Reports the mapping position, else the file pointer, else the count of bytes handed to
		// the DataOutputStream.
		return (buf != null ? buf.position() : raf != null ? raf.getFilePointer() : out != null ? out.size() : 0);
	}
	
	public final void writeByte(byte v) throws IOException {
		if (buf != null) {
			ensureCapacity(1);
			buf.put(v);	
		} else { 
			output.writeByte(v);
		}
	}
	
	public final void writeFloat(float v) throws IOException {
		writeIntLE(Float.floatToIntBits(v));
	}
		
	public final void writeShortLE(int v) throws IOException {
        // Only the low 16 bits are written, low byte first: 0x1234 becomes 34 12.
        scratch[0] = (byte)((v >>> 0) & 0xFF);
        scratch[1] = (byte)((v >>> 8) & 0xFF);
        write(scratch, 0, 2);
	}
	
	public void seek(long pos) throws IOException {
		// In file mode both the mapping and the file pointer move; in stream mode nothing happens.
		if (buf != null) ((Buffer) buf).position((int)pos);
		if (raf != null) raf.seek(pos);
	}
	
	public final void writeAscii(String s) throws IOException {
		// Characters outside ASCII are written as '?', the encoder's replacement.
		write(s.getBytes("US-ASCII"));
	}
 
	public final void writeFormatted(String format, Object... obj) throws IOException {
		// Locale.US keeps '.' as the decimal separator: "%.2f" with 1.5 writes "1.50".
		writeAscii(String.format(Locale.US, format, obj));		
	}
	
	public final void writeShortLE(short v) throws IOException {
        scratch[0] = (byte)((v >>> 0) & 0xFF);
        scratch[1] = (byte)((v >>> 8) & 0xFF);
        write(scratch, 0, 2);
	}
	
	public final void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}
	
	public final void write(byte[] buffer, int ofs, int len) throws IOException {
		if (buf != null) {
			ensureCapacity(len);
			// ensureCapacity runs before the put so a write past the mapping's end grows the file
			// instead of overflowing.
			buf.put(buffer, ofs, len);
		} else {
			output.write(buffer, ofs, len);
		}
	}
	
	public final void writeNewline() throws IOException {
		writeAscii("\n");
	}
	
	public final void writeFloatBE(float v) throws IOException {
		writeIntBE(Float.floatToIntBits(v));
	}
	
	public final void writeIntLE(int v) throws IOException {
        scratch[0] = (byte)((v >>> 0) & 0xFF);
        scratch[1] = (byte)((v >>> 8) & 0xFF);
        scratch[2] = (byte)((v >>> 16) & 0xFF);
        scratch[3] = (byte)((v >>> 24) & 0xFF);
        write(scratch, 0, 4);
	}

	public void writeShortBE(short v) throws IOException {
        // High byte first: 0x1234 becomes 12 34.
        scratch[1] = (byte)((v >>> 0) & 0xFF);
        scratch[0] = (byte)((v >>> 8) & 0xFF);
        write(scratch, 0, 2);
	}

	public final void close() throws IOException {				
		if (buf != null) {
			// The file is cut back to the current mapping position, dropping the growth padding; a
			// seek backwards before closing also cuts off anything written after that point.
			long len = buf.position();
			buf.force();
			buf = null;
			System.gc();
			try {
				raf.getChannel().truncate(len);
			} catch (Exception e) {
				raf.close();
				// The file is closed before the error is rethrown, so the handle is released on
				// failure.
				throw e;
			}
		}
		if (raf != null) raf.close();
		// Closing the stream also flushes its buffer, so stream-mode bytes may not reach the
		// target until close.
		if (out != null) out.close();
	}
	
	public final void writeIntBE(int v) throws IOException {
        scratch[3] = (byte)((v >>> 0) & 0xFF);
        scratch[2] = (byte)((v >>> 8) & 0xFF);
        scratch[1] = (byte)((v >>> 16) & 0xFF);
        scratch[0] = (byte)((v >>> 24) & 0xFF);
        write(scratch, 0, 4);
	}

}
