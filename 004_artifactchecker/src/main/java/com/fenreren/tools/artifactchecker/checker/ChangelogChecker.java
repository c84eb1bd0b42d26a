/*
 * Validates that an artifact folder ships a changelog with a heading for the revision being
 * checked, and that this heading carries a release date. accept lets every organisation through
 * except architecture ones. doValidate finds the file under one of two names, reads it as UTF-8
 * lines and searches for the first matching heading. It then judges the text after that heading.
 * Every failure is reported as a CheckerException, except a missing date on a release-candidate
 * build, which only logs a warning.
 */
package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;
import com.fenreren.tools.artifactchecker.CheckerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Checks that artifact has a changelog file that provides the same version and release date (not for snapshots)
 */
public class ChangelogChecker extends AbstractChecker {
	
	// checker name
	private static final String CHECKER_NAME = "changelog"; //$NON-NLS-N$
	
	// file to find in ivy artifact
	private static final String CHANGELOG_FILE_NAME = "CHANGELOG.md"; //$NON-NLS-N$
	/**
	 * The fallback name is the module name plus this suffix, so module "foo" gives
	 * "foo-changelog.md"; it is only tried when CHANGELOG.md is absent or not a regular file.
	 */
	private static final String CHANGELOG_GRADLE_FILE_NAME_SUFFIX = "-changelog.md"; //$NON-NLS-N$

	// prefix for entries
	private static final String CHANGELOG_ENTRY_PREFIX = "##"; //$NON-NLS-N$
	

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#getName()
	 */
	@Override
	public String getName() {
		return ChangelogChecker.CHECKER_NAME;
	}
	
	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#accept(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		//Skip Arch modules
		if (ArtifactChecker.isArchitectureModuleOrganization(organisation)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	public void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {
		
		// Find changelog file
		File changelog = new File(artifactFolder, ChangelogChecker.CHANGELOG_FILE_NAME);
		if (!changelog.exists() || !changelog.isFile()) {
			// If the changelog is not found, check the gradle-conf naming (<module_name>-changelog):
			changelog = new File(artifactFolder, module + ChangelogChecker.CHANGELOG_GRADLE_FILE_NAME_SUFFIX);
			if (!changelog.exists() || !changelog.isFile()) {
				throw new CheckerException("Changelog file not found.");
			}
		}
		
		// Read changelog file
		try {
			List<String> content = FileUtils.readLines(changelog, StandardCharsets.UTF_8);
			
			// find -RC to cut version
			String[] split = revision.split("-RC");
			// Everything from the first "-RC" on is dropped, so "2.1.0-RC5" is searched as
			// "2.1.0"; a revision without "-RC" is used unchanged.
			revision = split[0];
			// String.split drops trailing empty strings, so a revision ending exactly in "-RC"
			// yields one element and is treated as a release build.
			boolean isSnapshotBuild = split.length > 1; 
			
			String legacyEntry = String.format("%s %s", CHANGELOG_ENTRY_PREFIX, revision);
			String entry = String.format("%s [%s]", CHANGELOG_ENTRY_PREFIX, revision);
			boolean changelogContainsCurrentVersion = false;
			String line = null;
			String changelogDate = "";
			Iterator<String> iterator = content.iterator();
			// Stops at the first line starting with either heading form, e.g. "## 2.1.0" or "##
			// [2.1.0]"; line keeps that heading so later messages can quote it, and changelogDate
			// keeps whatever follows the prefix.
			while (iterator.hasNext() && !changelogContainsCurrentVersion) {
				line = iterator.next();
				if (line.startsWith(legacyEntry)) {
					changelogContainsCurrentVersion = true;
					changelogDate = line.substring(legacyEntry.length());
				} else if (line.startsWith(entry)) {
					changelogContainsCurrentVersion = true;
					changelogDate = line.substring(entry.length());
				}
			}
			if (!changelogContainsCurrentVersion) {
				throw new CheckerException(String.format("Changelog does not contain entry for current revision (trying to find '%s' or '%s')", legacyEntry, entry));
			}
			// Passes when the text after the heading holds four digits, a dash, two digits, a dash
			// and two digits anywhere in it; the digits are not checked to form a real calendar
			// date.
			if (!changelogDate.matches(".*[0-9]{4}-[0-9]{2}-[0-9]{2}.*")) {
				if(isSnapshotBuild) {
					ArtifactChecker.getLogger().warn(String.format("[+] No release date detected on snapshot build (" + line+ ")"));
				} else {
					throw new CheckerException(String.format("No release date detected on release build (" + line + ")"));
				}
			}			
		}
		catch (IOException e) {
			throw new CheckerException("Cannot read file " + changelog.getAbsolutePath());
		}
	}

}
