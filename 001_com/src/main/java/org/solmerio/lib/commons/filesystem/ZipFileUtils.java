package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers for reading zip files.
 */
public final class ZipFileUtils {

	private ZipFileUtils() {
		// static helpers only
	}

	/**
	 * Reads the stream up to the entry with the given name and returns the entry's content as UTF-8, or null
	 * if there is no such entry. The stream is positioned behind that entry afterwards.
	 */
	public static String extractEntryAsString(ZipArchiveInputStream stream, String entryName) throws IOException {
		ZipArchiveEntry entry;
		// Entries before the match are read past and lost, since the stream cannot go back; a
		// later call only finds entries after this one.
		while ((entry = stream.getNextZipEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				// The archive stream reports end of stream at the end of the current entry, so
				// only this entry's bytes are read.
				return new String(IOUtils.toByteArray(stream), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** Returns the content of the entry with the given name. */
	public static byte[] readZipEntryContent(ZipFile zipFile, String entryName) throws IOException {
		// A missing entry is reported as an exception, never as null, with both file and entry
		// named.
		ZipArchiveEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new IOException("Zip file " + zipFile.getName() + " has no entry " + entryName);
		}
		try (InputStream stream = zipFile.getInputStream(entry)) {
			return IOUtils.toByteArray(stream);
		}
	}
}
