package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Values for the status of a task. */
@ExportToTypeScript
public enum ETaskStatus {

	/** Default status for tasks in work */
	OPEN("Open"),

	/** Tasks ready to be reviewed */
	RESOLVED("Ready for review"),

	/** Tasks approved by review */
	VERIFIED("Closed"),

	/** Tasks with no action to be taken */
	DISCARDED("Discarded");

	/** Human-readable name. */
	private final String readableName;

	/** Constructor */
	private ETaskStatus(String readableName) {
		// Display text is set independently of the constant name, so RESOLVED shows as "Ready for
		// review" and VERIFIED as "Closed".
		this.readableName = readableName;
	}

	/** Human-readable name. */
	public String getReadableName() {
		return readableName;
	}
}
