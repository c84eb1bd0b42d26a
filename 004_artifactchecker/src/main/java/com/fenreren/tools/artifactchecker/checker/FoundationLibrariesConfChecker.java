package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;

/**
 * Checks the retrieve configuration of Foundation Library APIs: "provided" is required and
 * "default" is refused, since the platform provides their implementation.
 */
public class FoundationLibrariesConfChecker extends AbstractRetrieveConfChecker {

	// checker name
	private static final String CHECKER_NAME = "foundationconf"; //$NON-NLS-N$

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#getName()
	 */
	@Override
	public String getName() {
		return FoundationLibrariesConfChecker.CHECKER_NAME;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#accept(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		// Check only applies to Foundation Library APIs
		return ArtifactChecker.isFoundationLibraryAPIModuleOrganization(organisation);
	}

	/**
	 * @return the mandatory conf
	 */
	@Override
	protected String getMandatoryConf() {
		// Must match the configuration name in the module descriptor exactly; a descriptor lacking
		// it gets the "not declared" message.
		return "provided";
	}

	/**
	 * @return the forbidden conf
	 */
	@Override
	protected String getForbiddenConf() {
		// A module declaring "default" fails even when "provided" is correct.
		return "default";
	}

}
