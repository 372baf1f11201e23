/*
 * Reads little- and big-endian primitives from an InputStream through a DataInputStream, keeping a
 * running count of bytes consumed in bytesRead, which getBytesRead returns. Each multi-byte read
 * fills the shared scratch array through readFully(byte[], int, int), which advances the count,
 * then builds the value by masking and shifting. Single-byte reads, skip and readLine update the
 * count themselves, so every typed read keeps the count in step with the stream.
 */
package com.galvinia.util.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryReader {
   
	/**
	 * Package-visible, so code in the same package can read or reset the count directly.
	 */
	long bytesRead = 0;
	
	public final int skip(long num) throws IOException {
		// Only the bytes skipBytes actually skipped are counted, which can be fewer than requested
		// near the end of the stream; the request is narrowed to int first.
		int result = input.skipBytes((int) num);
		this.bytesRead += result;
		return result;
	}
	
	private DataInputStream input;
    public long getBytesRead() { return bytesRead; }
	
    /**
     * Reused by every multi-byte read to avoid an allocation per call; each call overwrites its
     * contents.
     */
    private final byte[] scratch = new byte[8];
    
    public BinaryReader(InputStream is) {
    	input = new DataInputStream(is);
    	bytesRead = 0;
    }
    
    public final void readFully(byte[] buffer) throws IOException {
    	this.bytesRead += buffer.length;
    	input.readFully(buffer, 0, buffer.length);
    }
    
    public final void readFully(byte[] buffer, int ofs, int len) throws IOException {
    	this.bytesRead += len;
    	input.readFully(buffer, ofs, len);
    }
    
    public final short readShortLE() throws IOException {
    	readFully(scratch, 0, 2);
    	// The first byte is the low one: bytes 0x34, 0x12 give 0x1234.
    	return (short)(((scratch[1] & 0xFF) << 8) | (scratch[0] & 0xFF));
    }
    
    public final short readShortBE() throws IOException {
    	readFully(scratch, 0, 2);
    	return (short)(((scratch[0] & 0xFF) << 8) | (scratch[1] & 0xFF));
    }
    
    public final int readUnsignedShortLE() throws IOException {
    	readFully(scratch, 0, 2);
    	// With no cast to short the result stays in 0..65535: bytes 0xFF, 0xFF give 65535 rather
    	// than -1.
    	return ((scratch[1] & 0xFF) << 8) | (scratch[0] & 0xFF);
    }
    
    public final int readShortBEAsInt() throws IOException {
    	readFully(scratch, 0, 2);
    	// The cast to short sign-extends the result: bytes 0xFF, 0xFE give -2.
    	return (short)(((scratch[0] & 0xFF) << 8) | (scratch[1] & 0xFF));
    }
    
    public final int readIntLE() throws IOException {
    	readFully(scratch, 0, 4);
    	// The top byte needs no mask because shifting by 24 pushes its sign-extension bits out of
    	// the int: bytes 01 00 00 80 give 0x80000001, a negative value.
    	return (scratch[3] << 24)
    			| (scratch[2] & 0xFF) << 16
    			| (scratch[1] & 0xFF) << 8
    			| (scratch[0] & 0xFF);
    }
    
    public final int readIntBE() throws IOException {
    	readFully(scratch, 0, 4);
    	return ((scratch[3] & 0xFF) << 0)
    			| ((scratch[2] & 0xFF) << 8)
    			| ((scratch[1] & 0xFF) << 16)
    			| ((scratch[0] & 0xFF) << 24);
    }
        
    public final long readLongLE() throws IOException {
        readFully(scratch, 0, 8);
        // The top byte is left unmasked for the same reason: a shift by 56 discards the
        // sign-extended upper bits.
        return    (long)scratch[7] << 56
                | (long)(scratch[6] & 255) << 48
                | (long)(scratch[5] & 255) << 40
                | (long)(scratch[4] & 255) << 32
                | (long)(scratch[3] & 255) << 24
                | (long)(scratch[2] & 255) << 16
                | (long)(scratch[1] & 255) << 8
                | (long)(scratch[0] & 255) ;
                
    }
	
    public final long readLongBE() throws IOException {
    	
        readFully(scratch, 0, 8);
        return    (long)(scratch[7] & 255) << 0
                | (long)(scratch[6] & 255) << 8
                | (long)(scratch[5] & 255) << 16
                | (long)(scratch[4] & 255) << 24
                | (long)(scratch[3] & 255) << 32
                | (long)(scratch[2] & 255) << 40
                | (long)(scratch[1] & 255) << 48
                | (long)(scratch[0] & 255) << 56;
                
    }

	public final float readFloat() throws IOException {
		// The float's IEEE bits are read as a little-endian int.
		return Float.intBitsToFloat(this.readIntLE());
	}
    
	public final byte readByte() throws IOException {
		this.bytesRead++;
    	return input.readByte();
    }
    
    public final int read() throws IOException {
    	this.bytesRead++;
        // Returns the next byte as 0..255, or -1 at end of stream.
        return input.read();
    }
    
    public final int readUnsignedByte() throws IOException {
    	this.bytesRead++;
        return input.readUnsignedByte();
    }
    
    public final String readLine() throws IOException {
    	String s = input.readLine();
    	// Adds the string length plus one for the line terminator, so one byte per character is
    	// assumed.
    	if (s != null) this.bytesRead += s.length() + 1;
    	return s;
    }
    
	public final void close() throws IOException {
		input.close();
	}
}
