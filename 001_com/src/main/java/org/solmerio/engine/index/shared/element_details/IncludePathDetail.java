package org.solmerio.engine.index.shared.element_details;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The include path (ordered list of directories) used to compile an element. */
public class IncludePathDetail implements IElementDetail {

	private static final long serialVersionUID = 1L;

	/** The include directories in search order. */
	private final List<String> includePath = new ArrayList<>();

	/** Appends a directory to the end of the include path. */
	public void addToPath(String directory) {
		// Earlier directories are searched first; duplicates are kept.
		includePath.add(directory);
	}

	/** Returns the include directories in search order. */
	public List<String> getIncludePath() {
		// Read-only view of the live list, so later additions show through.
		return Collections.unmodifiableList(includePath);
	}

	@Override
	public String toString() {
		return "Include path " + includePath;
	}
}
