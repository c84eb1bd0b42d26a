package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A file whose path is always canonical. Methods returning related files return canonical files, too.
 */
public class CanonicalFile extends File {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CanonicalFile(File file) throws IOException {
		// Every constructor ends here. Canonicalization resolves "." and ".." and may access the
		// file system, hence the IOException.
		super(file.getCanonicalPath());
	}

	/** Constructor. */
	public CanonicalFile(String pathname) throws IOException {
		this(new File(pathname));
	}

	/** Constructor. */
	public CanonicalFile(File parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Constructor. */
	public CanonicalFile(String parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Returns whether the file exists, is a regular file and can be read. */
	public boolean isReadableFile() {
		return FileSystemUtils.isReadableFile(this);
	}

	/** Returns the parent as canonical file, or null if there is none. */
	@Override
	public CanonicalFile getParentFile() {
		File parent = super.getParentFile();
		if (parent == null) {
			return null;
		}
		try {
			// Re-wrapping keeps the CanonicalFile type. A failure here is a state error because
			// the parent of a canonical path is expected to be canonical.
			return new CanonicalFile(parent);
		} catch (IOException e) {
			throw new IllegalStateException("Parent of canonical file " + this + " cannot be canonical.", e);
		}
	}

	/** Returns this file, as it is absolute already. */
	@Override
	public CanonicalFile getAbsoluteFile() {
		// These overrides keep the CanonicalFile type and avoid touching the file system again.
		return this;
	}

	/** Returns this file, as it is canonical already. */
	@Override
	public CanonicalFile getCanonicalFile() {
		return this;
	}

	/** Returns the path, as it is canonical already. */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}
}
