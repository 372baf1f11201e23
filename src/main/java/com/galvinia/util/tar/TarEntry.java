package com.galvinia.util.tar;

/**
 * One entry of a TarArchive: its name and size come from jtar's header.
 */
public class TarEntry extends org.kamranzafar.jtar.TarEntry {

	TarEntry(org.kamranzafar.jtar.TarEntry entry) {
		super(entry.getHeader());
	}
}
