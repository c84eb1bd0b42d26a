package com.fenreren.tools.artifactchecker;

import java.io.File;

/**
 * A check run on a module retrieved from an Ivy repository.
 */
public interface Checker {

	/**
	 * @return the checker name, as used in checker lists and skip properties
	 */
	String getName();

	/**
	 * @return true when this checker applies to the given module
	 */
	boolean accept(String organisation, String module, String branch, String revConstraint);

	/**
	 * Checks the module whose artifacts were retrieved into the given folder.
	 *
	 * @throws CheckerException
	 *             holding one message per fault found
	 */
	void validate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException;
}
