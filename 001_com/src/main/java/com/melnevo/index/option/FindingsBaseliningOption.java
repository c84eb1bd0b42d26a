package com.melnevo.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Option class for settings which relate to a findings baseline.
 */
public class FindingsBaseliningOption implements IOption {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** Option name. */
	public static final String OPTION_NAME = "findings.baselining";

	/** Short user-readable description. */
	public static final String OPTION_DESCRIPTION = "Findings baselining";

	/** The baseline URL token. */
	@JsonProperty("baselineUrlToken")
	@OptionFieldDescription(description = "The baseline token (e.g. timespan-30) to be used for filtering findings. Can be <code>null</code>")
	public String baselineUrlToken = null;

	/** Whether to include findings in changed code (Default is no). */
	@JsonProperty("includeFindingsInChangedCode")
	@OptionFieldDescription(description = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Returning null reports no validation error; any token, including null, and either flag
		// value are accepted.
		return null;
	}

}
