package com.melnevo.index.notifications.findings;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The events of an analysed commit that a findings notification rule can be triggered by. */
@ExportToTypeScript
public enum EFindingsNotificationTrigger {

	/** The commit added findings. */
	ADDED_FINDINGS("added findings", "New findings were added."),

	/** The commit changed code that holds findings. */
	FINDINGS_IN_CHANGED_CODE("findings in changed code", "Code that contains findings was changed."),

	/** The commit raised commit alerts. */
	COMMIT_ALERTS("commit alerts", "The commit raised alerts.");

	/** Short description, used in sentences such as "All added findings:". */
	private final String shortDescription;

	/** Long description, used as heading of the trigger's block in a mail. */
	private final String longDescription;

	/**
	 * The short description is lower case so it fits inside a sentence. The long one is a full
	 * sentence for use as a heading.
	 */
	EFindingsNotificationTrigger(String shortDescription, String longDescription) {
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	/** Returns the short description. */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the long description. */
	public String getLongDescription() {
		return longDescription;
	}
}
