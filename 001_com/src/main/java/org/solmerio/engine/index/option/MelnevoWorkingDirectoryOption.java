package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/** Server option for the directory in which the server keeps working data such as repository clones. */
public class MelnevoWorkingDirectoryOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.working.directory";

	/** The working directory; {@code null} or empty if none is configured. */
	@OptionFieldDescription(description = "The directory in which working data such as repository clones are kept.")
	public String workingDirectory;

	@Override
	public String validate() {
		// Any string is accepted; whether the directory exists is not checked here.
		return null;
	}

	/** Returns the configured working directory, or the given default if none is configured. */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex, String defaultDirectory)
			throws StorageException {
		MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		// A blank value such as "  " counts as unset. A configured value is returned untrimmed.
		if (option == null || option.workingDirectory == null || option.workingDirectory.trim().isEmpty()) {
			return defaultDirectory;
		}
		return option.workingDirectory;
	}

	/** Returns the configured working directory, or the temporary directory of the JVM if none is configured. */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Falls back to the JVM's java.io.tmpdir system property.
		return getWorkingDirectory(serverOptionIndex, System.getProperty("java.io.tmpdir"));
	}
}
