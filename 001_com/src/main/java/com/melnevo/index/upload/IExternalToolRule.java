package com.melnevo.index.upload;

import eu.cqse.check.framework.core.EFindingEnablement;

/** Adapter interface for rules in external tools */
public interface IExternalToolRule {

	/** Returns the unique ID of the rule in the given tool. */
	String getId();

	/** Returns the short description of the rule (e.g. for the finding message). */
	String getShortDescription();

	/** Returns the full description */
	String getFullDescription();

	/** Returns the default enablement for the rule */
	EFindingEnablement getFindingEnablement();
}
