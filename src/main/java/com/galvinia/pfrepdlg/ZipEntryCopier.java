package com.galvinia.pfrepdlg;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.zip.ZipInputStream;

/**
 * Copies the current entry of a zip stream into a pipe, then closes the pipe; stops early when the
 * owner's load is aborted.
 */
final class ZipEntryCopier implements Runnable {
	final LDrawLibraryLoader owner;
	final PipedOutputStream out;
	final ZipInputStream zip;

	ZipEntryCopier(LDrawLibraryLoader owner, PipedOutputStream out, ZipInputStream zip) {
		this.owner = owner;
		this.out = out;
		this.zip = zip;
	}

	@Override
	public void run() {
		byte[] buf = new byte[16384];
		try {
			int n;
			while (!owner.isAborted() && (n = zip.read(buf)) > 0)
				out.write(buf, 0, n);
		} catch (IOException e) {
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
