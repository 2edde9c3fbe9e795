package com.pelnerel.jazz3d3;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a model out of a zip archive. A loader given a Decompressor reads the archive's first
 * entry instead of the stream it was handed.
 */
public class Decompressor {
	
	long fileSize = -1;
	
	/**
	 * Opens the archive and moves to its first entry.
	 * @param stream the zip archive
	 * @return the stream of the first entry, or null when the archive has no entry or cannot be read
	 */
	public InputStream extractFirstEntry(InputStream stream) {
		fileSize = -1;
		try {
			ZipInputStream zip = new ZipInputStream(stream);
			ZipEntry entry = zip.getNextEntry();
			if (entry == null)
				return null;
			fileSize = entry.getSize();
			return zip;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * @return the uncompressed size of the entry that extractFirstEntry opened, or -1 when the
	 * archive does not tell it
	 */
	public long getFileSize() {
		return fileSize;
	}
}
