package org.solmerio.engine.index.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The system include directories of C/C++ code of a project, stored in the project's meta index. */
public class CppSystemIncludeDirectories implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The directories. */
	private final List<String> directories;

	/** Constructor. */
	public CppSystemIncludeDirectories(List<String> directories) {
		// Copies the list, so later changes to the caller's list do not change the stored
		// directories. A null list throws here.
		this.directories = new ArrayList<>(directories);
	}

	/** @see #directories */
	public List<String> getDirectories() {
		// Callers get a read-only view of the copy. Changes through it throw
		// UnsupportedOperationException.
		return Collections.unmodifiableList(directories);
	}
}
