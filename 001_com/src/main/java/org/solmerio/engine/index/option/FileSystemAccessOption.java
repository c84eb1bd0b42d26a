package org.solmerio.engine.index.option;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Server option that restricts the directories file-system repositories may read. If no directory
 * is given, all directories may be read.
 */
public class FileSystemAccessOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.file-system-access";

	/** The directories (and their subdirectories) that may be read. */
	@OptionFieldDescription(description = "Directories that file-system repositories may read. Leave empty to allow all.")
	public List<String> allowedDirectories = new ArrayList<>();

	@Override
	public String validate() {
		for (String directory : allowedDirectories) {
			// Relative paths are rejected because they would resolve against the server's current
			// directory when access is checked.
			if (!Paths.get(directory).isAbsolute()) {
				return "Allowed directories must be absolute: " + directory;
			}
		}
		return null;
	}

	/** Throws if the path lies outside the allowed directories. */
	public void validateRepositoryAccess(Path path) throws RepositoryException, IOException {
		// A null or empty list allows every path.
		if (allowedDirectories == null || allowedDirectories.isEmpty()) {
			return;
		}
		// Resolves symbolic links and "..", so a link inside an allowed directory that points
		// outside is rejected. Throws IOException if the path does not exist.
		Path realPath = path.toRealPath();
		for (String directory : allowedDirectories) {
			// Path.startsWith compares whole name elements, so /data/repo2 is not inside
			// /data/repo. An allowed directory that does not exist throws IOException.
			if (realPath.startsWith(Paths.get(directory).toRealPath())) {
				return;
			}
		}
		throw new RepositoryException("Access to " + path + " is not allowed by the file system access settings.");
	}

	/** Returns the stored option, or one that allows all directories if none is stored. */
	public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		FileSystemAccessOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				FileSystemAccessOption.class, serverOptionIndex);
		// Without a stored option, every directory may be read.
		if (option == null) {
			return new FileSystemAccessOption();
		}
		return option;
	}
}
