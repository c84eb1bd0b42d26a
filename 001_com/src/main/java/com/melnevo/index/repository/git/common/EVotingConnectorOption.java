package com.melnevo.index.repository.git.common;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains the names of connector options that can enable / disable this voting option. */
@ExportToTypeScript
public enum EVotingConnectorOption {
	/**
	 * These names must match the option strings read by CommitVotingTriggerBase.isVotingEnabled
	 * and isDetailedLineCommentsEnabled.
	 */
	VOTING_OPTION("Enable Voting"),

	DETAILED_LINE_COMMENT_OPTION("Enable Detailed Line Comments");

	private final String optionName;

	EVotingConnectorOption(String optionName) {
		this.optionName = optionName;
	}

	public String getOptionName() {
		return optionName;
	}
}
