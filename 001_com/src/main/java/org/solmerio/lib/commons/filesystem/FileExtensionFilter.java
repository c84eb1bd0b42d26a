package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts files whose names end with one of the given extensions (case-insensitive, without the dot).
 */
public class FileExtensionFilter implements FileFilter {

	/** The accepted extensions, lower case and with leading dot. */
	private final String[] extensions;

	/** Constructor. */
	public FileExtensionFilter(String... extensions) {
		this.extensions = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			// The leading dot keeps "java" from accepting "notjava". Locale.ROOT avoids
			// locale-specific lower-casing.
			this.extensions[i] = "." + extensions[i].toLowerCase(Locale.ROOT);
		}
	}

	@Override
	public boolean accept(File file) {
		return acceptName(file.getName());
	}

	/** Returns whether the name has one of the extensions. */
	private boolean acceptName(String name) {
		// Only the name is tested, so directories with a matching name are accepted too.
		String lowerCaseName = name.toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			if (lowerCaseName.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
