package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A zip file that remembers the path it was opened from.
 */
public class ZipFile extends org.apache.commons.compress.archivers.zip.ZipFile {

	/** The path of the zip file. */
	private final String name;

	/** Opens the zip file with UTF-8 entry names. */
	public ZipFile(File file) throws IOException {
		this(file, FileSystemUtils.UTF8_ENCODING);
	}

	/** Opens the zip file with entry names in the given encoding. */
	public ZipFile(File file, String encoding) throws IOException {
		super(file, encoding);
		// The path is kept as the caller gave it (relative stays relative) and is used in error
		// messages.
		this.name = file.getPath();
	}

	/** Returns the path of the zip file. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
