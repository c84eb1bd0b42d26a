package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.repository.sap.abapsystem.rfc.ClearHistoryIdExecuter;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility functions for Abap SAP systems.
 */
public abstract class AbapRepositoryUtil {

	/** Max length for repository identifiers = part of zip file names */
	private static final int EXPORT_HISTORY_ID_MAX_LENGTH = 20;

	/** Length of random part of the export history id */
	private static final int RANDOM_ID_LENGTH = 8;

	/**
	 * The filename for the repository identifier file within repositories.
	 */
	private static final String REPOSITORY_IDENTIFIER_FILE = ".repository-id";

	/**
	 * Return code in case lock was cleared.
	 */
	public static int CLEAR_LOCK_SUCCESS_RETURN_CODE = 0;

	/**
	 * Create ABAP repository identifier
	 *
	 * @param configurationId
	 * 			configuration id whose alphanumeric characters prefix the identifier
	 *
	 * @return identifier which can be used in abap, consisting of a truncated alphanumeric part of the sap configuration ID,
	 * an underscore and a random upper case part, at most EXPORT_HISTORY_ID_MAX_LENGTH characters long
	 */
	private static String createRepositoryIdentifier(String configurationId) {
		// Only ASCII letters and digits survive, so the id is usable inside ABAP and in file
		// names.
		String configuratoinIdPart = configurationId.replaceAll("[^A-Za-z0-9]", "");
		String randomPart = RandomStringUtils.randomAlphabetic(RANDOM_ID_LENGTH).toUpperCase();
		// The configuration part is cut to 20 - 8 - 1 = 11 characters, so with the underscore and
		// 8 random upper-case letters the id is at most 20 characters, e.g. "myconfiguration-1"
		// gives "myconfigura_ABCDEFGH".
		return StringUtils.truncate(configuratoinIdPart, EXPORT_HISTORY_ID_MAX_LENGTH - RANDOM_ID_LENGTH - 1, "") + "_" + randomPart;
	}

	/**
	 * Retrieve or create the repository identifier file
	 */
	public static String getOrCreateRepositoryIdentifier(File repositoryLocation, String configurationId) throws StorageException {
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		// The id is created once and then always read back from the file, so it stays stable
		// across restarts; deleting the file yields a new random id.
		if (!repostiryIdentifierFile.exists()) {
			return createNewRepositoryIdentifierFile(repostiryIdentifierFile, configurationId);
		}
		try {
			return FileSystemUtils.readFileUTF8(repostiryIdentifierFile);
		} catch (IOException e) {
			throw new StorageException("Unable to read ABAP repostiroy identifier file " + repostiryIdentifierFile, e);
		}
	}

	/**
	 * Check if repository identifier file exists
	 */
	public static boolean repositoryIdentifierExists(File repositoryLocation) {
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		return repostiryIdentifierFile.exists();
	}

	/**
	 * Create and write the repository identifier file
	 */
	private static String createNewRepositoryIdentifierFile(File repositoryIdentifierFile, String configurationId) throws StorageException {
		String id = createRepositoryIdentifier(configurationId);
		try {
			FileSystemUtils.writeFileUTF8(repositoryIdentifierFile, id);
		} catch (IOException e) {
			throw new StorageException("Unable to create ABAP repostiroy identifier file " + repositoryIdentifierFile, e);
		}
		return id;
	}

	/**
	 * Get working directory.
	 */
	private static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption =
				ServerOptionRegistry.getInstance().getServerOption("ts.working.directory", MelnevoWorkingDirectoryOption.class,
						serverOptionIndex);
		String workingDirectory = workingDirectoryOption.workingDirectory;
		if (StringUtils.isEmpty(workingDirectory)) {
			throw new StorageException("No working directory configured. Please configure one under Admin > Settings");
		}
		return workingDirectory;
	}

	/**
	 * Builds the complete repository location from the working directory (configured in server settings), the abap system
	 * directory and a sub path.
	 */
	public static CanonicalFile buildRepositoryLocation(String configurationId, String subPath,
														ServerOptionIndex serverOptionIndex) throws StorageException {
		// Forward slashes are used throughout; CanonicalFile resolves the path, and an empty sub
		// path gives the configuration directory itself.
		String repositoryPathname =
				getWorkingDirectory(serverOptionIndex) + "/" + "sap.abap.system" + "/" + configurationId + "/" +
						subPath;
		try {
			return new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw new StorageException("Cannot access repository location at '" + repositoryPathname + "'", e);
		}
	}

	/**
	 * Builds the complete repository location from the working directory (configured in server settings), the abap system
	 * directory and no sub path.
	 */
	public static CanonicalFile buildRepositoryLocation(String configurationId, ServerOptionIndex serverOptionIndex) throws StorageException {
		return buildRepositoryLocation(configurationId, "", serverOptionIndex);
	}

	/**
	 * Build the zip file name, consisting of the abap export history id, a timestamp and the update mode
	 * @return Zip file name
	 */
	/* package */ static String createZipFileName(EUpdateMode updateMode, String exportHistoryId, LocalDateTime time) {
		// The suffix is the first four letters of the mode name in lower case, e.g. INCREMENT
		// gives "incr", FULL gives "full"; every mode name needs at least four characters.
		String suffix = updateMode.name().substring(0,4).toLowerCase();
		return String.format(AbapRepositoryUpdater.FILENAME_FORMAT, exportHistoryId, AbapGitImporterUtils.ZIP_TIMESTAMP_FORMATTER.format(time), suffix);
	}

	/**
	 * Method to clear the SAP lock for the given sapConfigurationId.
	 */
	public static int clearAbapHistoryIdLock(String sapConfigurationId, ServerOptionIndex serverOptionIndex, AbapSystemDescription abapSystemDescription) throws StorageException, RepositoryException {
		ClearHistoryIdExecuter clearHistoryIdExecuter =
				new ClearHistoryIdExecuter(sapConfigurationId, abapSystemDescription, serverOptionIndex);
		// The return code is read only after the RFC call; CLEAR_LOCK_SUCCESS_RETURN_CODE marks a
		// cleared lock.
		clearHistoryIdExecuter.executeRfcFunction();
		return clearHistoryIdExecuter.getReturnCode();
	}

}
