package com.galvinia.pfrepdlg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.LongBuffer;

/**
 * The stream a file is parsed from: each read puts the running byte count into its progress slot
 * (0 for the top file, 2 for nested ones). close() may come from another thread to abort a load;
 * reads after it end the stream.
 */
final class ProgressInputStream extends FilterInputStream {
	final LongBuffer progressValues;
	final int slot;
	long count;
	volatile boolean closed;

	ProgressInputStream(InputStream in, LongBuffer progressValues, int slot) {
		super(in);
		this.progressValues = progressValues;
		this.slot = slot;
	}

	@Override
	public int read() throws IOException {
		if (closed)
			return -1;
		int b = super.read();
		if (b >= 0)
			progressValues.put(slot, ++count);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (closed)
			return -1;
		int n = super.read(b, off, len);
		if (n > 0)
			progressValues.put(slot, count += n);
		return n;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		super.close();
	}
}
