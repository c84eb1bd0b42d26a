package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The branches of a project as a service reports them, including the default branch. */
public class BranchesInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the default branch. */
	private final String defaultBranchName;

	/** The names of the branches. */
	private final List<String> branches;

	/** Constructor. */
	public BranchesInfo(String defaultBranchName, List<String> branches) {
		this.defaultBranchName = defaultBranchName;
		// Copied so later changes to the caller's list do not show here; a null list throws a
		// NullPointerException.
		this.branches = new ArrayList<>(branches);
	}

	/** @see #defaultBranchName */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** @see #branches */
	public List<String> getBranches() {
		// Falls back to an empty list when the field is null. The view is read-only, so changes
		// through it throw UnsupportedOperationException.
		if (branches == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(branches);
	}
}
