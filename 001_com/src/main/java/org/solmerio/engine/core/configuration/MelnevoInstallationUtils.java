package org.solmerio.engine.core.configuration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/** Information on the installation of the program. */
public class MelnevoInstallationUtils {

	/** System property with the installation directory, set by the start scripts. */
	public static final String INSTALLATION_DIRECTORY_PROPERTY = "installation.dir";

	/** Returns the installation directory if the start scripts told it. */
	public static Optional<Path> getInstallationDirectory() {
		String directory = System.getProperty(INSTALLATION_DIRECTORY_PROPERTY);
		// A blank value counts as not set, so an empty path is never returned.
		if (directory == null || directory.trim().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(Paths.get(directory));
	}
}
