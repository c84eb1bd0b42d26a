package com.melnevo.index.gitbridge;

import java.io.File;

/**
 * Utility methods for working with git repositories.
 */
public class ZipToGitImporterUtils {

	/** The directory in a git repository in which git stores all repository data. */
	public static final String DOT_GIT_DIR = ".git";

	/** Returns whether there is a folder with the given location which contains a {@link #DOT_GIT_DIR} folder. */
	public static boolean isExisitingRepository(File gitRepositoryLocation) {
		// Only checks existence, so a plain file named .git also counts as a repository.
		return new File(gitRepositoryLocation, DOT_GIT_DIR).exists();
	}

	/**
	 * Builds an email address from an user name and a domain by replacing all whitespace in the given user with the
	 * given replacement string and then concatenating the user and the domain postfix with an @ in between to generate
	 * the email address. Not RFC2822 compliant.
	 */
	public static String buildEmail(String userName, String emailDomain, String whitespaceReplacement) {
		// Every single whitespace character is replaced. Lower-casing uses the default locale. For
		// example "Jane Doe" with "." gives "jane.doe".
		String localPart = userName.replaceAll("\\s", whitespaceReplacement).toLowerCase();
		return localPart + "@" + emailDomain;
	}
}
