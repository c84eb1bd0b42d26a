package org.solmerio.engine.index.configuration.model.jira_connector;

/** Kinds of information that can be added to Jira issues. */
public enum EJiraIssueUpdateCategory {

	/** The test gap coverage of the changes of the issue. */
	TGA_COVERAGE,

	/** The balance of added and removed findings of the issue. */
	FINDINGS_BALANCE;
}
