// Stand-in for the shortened RAR reader's archive class: hands on to junrar's Archive.
package com.a.a;

import com.a.a.e.g;
import com.github.junrar.Archive;
import com.github.junrar.UnrarCallback;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class a_2 {
	final Archive archive;

	public a_2(File file, UnrarCallback callback) throws Exception {
		archive = new Archive(file, callback);
	}

	/** The next file header of the archive, or null at its end. */
	public g b() {
		FileHeader header = archive.nextFileHeader();
		return header == null ? null : new g(header);
	}

	/** The unpacked data of the entry. */
	public InputStream a(g entry) throws IOException {
		return archive.getInputStream(entry.header);
	}
}
