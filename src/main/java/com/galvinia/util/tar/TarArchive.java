package com.galvinia.util.tar;

import org.kamranzafar.jtar.TarInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a tar archive entry by entry: after getNextEntry the stream reads that entry's data and
 * ends at its end. Hands on to jtar's TarInputStream.
 */
public class TarArchive extends TarInputStream {

	public TarArchive(InputStream in) {
		super(in);
	}

	/** The next entry, or null at the end of the archive. */
	@Override
	public TarEntry getNextEntry() throws IOException {
		org.kamranzafar.jtar.TarEntry entry = super.getNextEntry();
		return entry == null ? null : new TarEntry(entry);
	}
}
