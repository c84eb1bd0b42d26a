package org.solmerio.engine.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Writes element contents to files below a temporary directory of a processor, keeping their
 * uniform paths as relative paths, so external tools can analyze them.
 */
public class FileToDiskWriter {

	/** The info of the processor that owns the temporary directory. */
	private final ISolmeRioProcessorInfo processorInfo;

	/** The temporary directory, created on first use. */
	private CanonicalFile tempDirectory;

	/** Constructor. */
	public FileToDiskWriter(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Returns the temporary directory the files are written to (created when files are written). */
	public CanonicalFile getTempDirectory() {
		// The directory is asked for once and cached, so all writes of this writer go to the same
		// place.
		if (tempDirectory == null) {
			tempDirectory = processorInfo.getTempFile("files", "");
		}
		return tempDirectory;
	}

	/**
	 * Writes each content (UTF-8) to the file at its uniform path below the temporary directory
	 * and returns the canonical paths of the written files, in the given order.
	 */
	public List<String> writeFilesToTemporaryLocation(PairList<String, String> uniformPathsAndContents)
			throws IOException {
		CanonicalFile directory = getTempDirectory();
		// The directory may not exist yet on first use.
		Files.createDirectories(directory.toPath());
		List<String> fileNames = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndContents.size(); i++) {
			File file = new File(directory, uniformPathsAndContents.getFirst(i));
			CanonicalFile canonicalFile = new CanonicalFile(file);
			// The trailing separator rejects sibling names such as "files2/a" and paths that
			// resolve to the directory itself. Canonical paths also catch "../" segments.
			if (!canonicalFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
				throw new IOException("Path " + uniformPathsAndContents.getFirst(i) + " leaves the temporary directory");
			}
			// Uniform paths may be nested, e.g. "src/a/B.java", so parent directories are created
			// first.
			Files.createDirectories(canonicalFile.toPath().getParent());
			// Without open options, Files.write truncates and overwrites an existing file.
			Files.write(canonicalFile.toPath(), uniformPathsAndContents.getSecond(i).getBytes(StandardCharsets.UTF_8));
			fileNames.add(canonicalFile.getCanonicalPath());
		}
		return fileNames;
	}
}
