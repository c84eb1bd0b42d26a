package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;
import com.fenreren.tools.artifactchecker.CheckerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Checks that artifact has a readme file
 */
public class ReadmeChecker extends AbstractChecker {
	
	// mandatory entries (that should start a line in readme)
	private static final List<String> MANDATORY_ENTRIES = new LinkedList<>();
	static {
		// Each entry must begin some line of the readme; "# Usage" also accepts lines such as "#
		// Usage notes".
		ReadmeChecker.MANDATORY_ENTRIES.add("# Overview"); //$NON-NLS-1$
		ReadmeChecker.MANDATORY_ENTRIES.add("# Usage"); //$NON-NLS-1$
		ReadmeChecker.MANDATORY_ENTRIES.add("# Requirements"); //$NON-NLS-1$
		ReadmeChecker.MANDATORY_ENTRIES.add("# Dependencies"); //$NON-NLS-1$
		ReadmeChecker.MANDATORY_ENTRIES.add("# Source"); //$NON-NLS-1$
		ReadmeChecker.MANDATORY_ENTRIES.add("# Restrictions"); //$NON-NLS-1$
	}
	
	// checker name
	private static final String CHECKER_NAME = "readme"; //$NON-NLS-N$
	
	// file to find in ivy artifact
	private static final String README_FILE_NAME = "README.md"; //$NON-NLS-N$
	/**
	 * Gradle-style artifacts name the readme after the module, e.g. "foo-readme.md".
	 */
	private static final String README_GRADLE_FILE_NAME_SUFFIX = "-readme.md"; //$NON-NLS-N$
	
	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#getName()
	 */
	@Override
	public String getName() {
		return ReadmeChecker.CHECKER_NAME;
	}
	
	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#accept(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		return true;
	}
	
	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	public void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {
		
		// find readme file
		File readme = new File(artifactFolder, ReadmeChecker.README_FILE_NAME);
		if (!readme.exists() || !readme.isFile()) {
			// If the readme is not found, check the gradle-conf naming (<module_name>-readme.md):
			readme = new File(artifactFolder, module + ReadmeChecker.README_GRADLE_FILE_NAME_SUFFIX);
			if (!readme.exists() || !readme.isFile()) {
				// Architecture modules may omit the readme completely; the check then passes.
				if (ArtifactChecker.isArchitectureModule(organisation, module)) {
					return;	
				} else {
					throw new CheckerException("Readme file not found.");
				}	
			}
		}
		
		// parse content
		try {
			List<String> content = FileUtils.readLines(readme, StandardCharsets.UTF_8);
			
			// look for mandatory entries
			boolean[] foundEntries = getFoundEntriesArray();
			// Every line is compared with every entry; order and repeats of the headings do not
			// matter.
			for (int e = 0; e < foundEntries.length; e++) {
				for (String line : content) {
					if (line.startsWith(ReadmeChecker.MANDATORY_ENTRIES.get(e))) {
						foundEntries[e] = true;
					}
				}
			}
			
			// some mandatory entries not found, raise error
			List<String> errorMessages = new LinkedList<>();
			for (int e = 0; e < foundEntries.length; e++) {
				if (!foundEntries[e]) {
					String entryErrorMessage = String.format("Readme file is missing entry '%s'", ReadmeChecker.MANDATORY_ENTRIES.get(e));
					errorMessages.add(entryErrorMessage);
				}
			}
			if (!errorMessages.isEmpty()) {
				// All missing headings are reported together in one exception, not just the first
				// one.
				throw new CheckerException(errorMessages.toArray(new String[errorMessages.size()]));
			}
		}
		catch (IOException e) {
			throw new CheckerException("Cannot read file " + readme.getAbsolutePath());
		}
	}
	
	/**
	 * Returns one flag per mandatory entry, all false, indexed in the same order as
	 * MANDATORY_ENTRIES.
	 */
	private boolean[] getFoundEntriesArray() {
		boolean[] foundEntries = new boolean[ReadmeChecker.MANDATORY_ENTRIES.size()];
		for (int i = 0; i < foundEntries.length; i++) {
			foundEntries[i] = false;
		}
		return foundEntries;
	}

}
