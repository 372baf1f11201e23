// Stand-in for the shortened RAR reader's file header: hands on to junrar's FileHeader.
package com.a.a.e;

import com.github.junrar.rarfile.FileHeader;

public class g {
	public final FileHeader header;

	public g(FileHeader header) {
		this.header = header;
	}

	/** The entry's name, as stored (RAR keeps '\' as the separator). */
	public String n() {
		return header.getFileName();
	}

	/** The entry's unpacked size. */
	public long p() {
		return header.getFullUnpackSize();
	}
}
