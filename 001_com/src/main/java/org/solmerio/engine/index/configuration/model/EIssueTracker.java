package org.solmerio.engine.index.configuration.model;

/** Issue trackers a project can connect to. */
public enum EIssueTracker {

	/** Jira. */
	JIRA("Jira"),

	/** Work items of Team Foundation Server / Azure DevOps. */
	TFS("Azure DevOps Boards"),

	/** GitHub issues. */
	GITHUB("GitHub Issues"),

	/** IBM Rational Team Concert. */
	RTC("IBM RTC"),

	/** Issues taken from the commit messages. */
	COMMIT_MESSAGE("Issues from commit messages");

	/** Name used in project configurations and shown to the user. */
	private final String readableName;

	/** Constructor. */
	EIssueTracker(String readableName) {
		// The readable name is also compared with stored connector type strings, so changing it
		// makes existing configurations fail to match.
		this.readableName = readableName;
	}

	/** @see #readableName */
	public String getReadableName() {
		return readableName;
	}
}
