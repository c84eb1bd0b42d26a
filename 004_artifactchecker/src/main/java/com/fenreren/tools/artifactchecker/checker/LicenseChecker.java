/*
 * Accepts an artifact's license file only when its lines equal, one for one, a reference license
 * bundled under /checker/license on the classpath. A static initializer loads each reference file
 * into ACCEPTED_LICENSES once, when the class initializes, keyed by file name. doValidate then
 * finds the artifact's license under one of two names and compares it against the loaded entries.
 * A match whose file name contains "deprecated" still passes but prints a banner warning to
 * standard output.
 */
package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.CheckerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LicenseChecker extends AbstractChecker {

	/**
	 * Reference license text as loaded at class initialization; deprecated is derived from the
	 * file name, not from the content.
	 */
	static class License {

		public static final String DEPRECATED_TAG = "deprecated";

		String name;

		List<String>lines;

		boolean deprecated;

		public License(String name, List<String> lines, boolean deprecated) {
			this.name = name;
			this.lines = lines;
			this.deprecated = deprecated;
		}  
	}

	/**
	 * Filled only by the static initializer and read by doValidate; if loading fails it stays
	 * empty and every license is then rejected.
	 */
	private static final Map<String, License>ACCEPTED_LICENSES = new HashMap<>();

	// licenses path in artifact-checker jar
	private static final String LICENSES_PATH = "/checker/license"; //$NON-NLS-N$

	// checker name
	private static final String CHECKER_NAME = "license"; //$NON-NLS-N$

	// file to find in ivy artifact
	private static final String LICENSE_FILE_NAME = "LICENSE.txt"; //$NON-NLS-N$
	private static final String LICENSE_GRADLE_FILE_NAME_SUFFIX = "-license.txt"; //$NON-NLS-N$

	static {
		try {
			URL resource = LicenseChecker.class.getResource(LICENSES_PATH);
			if (resource != null) {
				URI licensesURI = resource.toURI();
				FileSystem fs = null;
				try {
					Path licensesPath;
					// Inside a jar the resource cannot be walked as a plain path, so a zip file
					// system is opened on the jar URI and the same absolute path is resolved
					// inside it; a classpath directory is walked directly.
					if (licensesURI.getScheme().equals("jar")) { //$NON-NLS-N$
						fs = FileSystems.newFileSystem(licensesURI, Collections.<String,Object>emptyMap());
						licensesPath = fs.getPath(LICENSES_PATH);							
					} else {
						licensesPath = Paths.get(licensesURI);							
					}
					Files.walkFileTree(licensesPath, new SimpleFileVisitor<Path>() {	
						@Override
						public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
							String licensePath = path.toString();
							try(
									InputStream licenseStream = LicenseChecker.class.getResourceAsStream(licensePath);) {
								String licenseName = path.getFileName().toString();
								List<String> content = IOUtils.readLines(licenseStream, StandardCharsets.UTF_8);
								// The file name is the key, so two reference files with the same
								// name in different subfolders leave only the one visited last.
								ACCEPTED_LICENSES.put(licenseName, new License(licenseName, content, licenseName.contains(License.DEPRECATED_TAG)));
							}
							// For a file visit, SKIP_SUBTREE has the same effect as CONTINUE, so
							// the walk goes on to the remaining files.
							return FileVisitResult.SKIP_SUBTREE;
						}
					});
				} 
				finally {
					// Closes the zip file system opened for the jar case after the walk, whether
					// or not the walk succeeded.
					if (fs != null) {
						fs.close();
					}
				}
			}
		}
		catch (Throwable t) {
			// Any failure is printed and swallowed so class initialization still completes;
			// licenses read before the failure remain in the map.
			t.printStackTrace();
		}
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#getName()
	 */
	@Override
	public String getName() {
		return LicenseChecker.CHECKER_NAME;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#accept(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		//Skip the EDC library
		if (organisation.equals("ej.api") && module.equals("edc")) {
			return false;
		}

		return true;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	public void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {

		// find license file
		File license = new File(artifactFolder, LicenseChecker.LICENSE_FILE_NAME);
		if (!license.exists() || !license.isFile()) {
			// If the license is not found, check the gradle-conf naming (<module_name>-license.txt):
			license = new File(artifactFolder, module + LICENSE_GRADLE_FILE_NAME_SUFFIX);
			if (!license.exists() || !license.isFile()) {
				throw new CheckerException("License file not found.");
			}
		}

		// Check that the content is accepted
		try {
			List<String> content = FileUtils.readLines(license, StandardCharsets.UTF_8);
			License found = null;
			// HashMap order is unspecified, so when two references have identical text either one
			// may be reported; the first match is kept and later entries are skipped.
			for (String acceptedLicenseName : ACCEPTED_LICENSES.keySet()) {
				if (found == null) {
					License acceptedLicense = ACCEPTED_LICENSES.get(acceptedLicenseName);
					List<String> acceptedLicenseContent = acceptedLicense.lines;
					// List.equals compares line by line, so any difference in wording, whitespace
					// or line count, including extra trailing blank lines, fails the match.
					if (acceptedLicenseContent.equals(content)) {
						found = acceptedLicense;
					}
				}
			}
			if (found == null) {
				throw new CheckerException("License content does not match any authorized licenses.");
			}
			if (found.deprecated) {
				System.out.println("******************************************************************"); //$NON-NLS-N$
				System.out.println("WARNING: Deprecated License '" + found.name + "'."); //$NON-NLS-N$
				System.out.println("******************************************************************"); //$NON-NLS-N$
			}
		}
		catch (IOException e) {
			throw new CheckerException("Cannot read file " + license.getAbsolutePath());
		}
	}

}
