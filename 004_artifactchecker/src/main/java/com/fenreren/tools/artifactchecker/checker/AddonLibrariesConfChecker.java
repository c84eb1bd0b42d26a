package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;

/**
 * Checks the retrieve configuration of addon libraries: "default" is required and "provided" is
 * refused, through the hooks of the base class.
 */
public class AddonLibrariesConfChecker extends AbstractRetrieveConfChecker {

	// checker name
	private static final String CHECKER_NAME = "addonconf"; //$NON-NLS-N$

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#getName()
	 */
	@Override
	public String getName() {
		return AddonLibrariesConfChecker.CHECKER_NAME;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#accept(java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		// Check only applies to Addon libraries
		if (!ArtifactChecker.isPotentialAddonLibrary(organisation, module)) {
			// Any module not recognised as a potential addon library is left to other checkers.
			return false;
		}

		return true;
	}

	/**
	 * @return the mandatory conf
	 */
	@Override
	protected String getMandatoryConf() {
		return "default";
	}

	/**
	 * @return the forbidden conf
	 */
	@Override
	protected String getForbiddenConf() {
		return "provided";
	}

}
