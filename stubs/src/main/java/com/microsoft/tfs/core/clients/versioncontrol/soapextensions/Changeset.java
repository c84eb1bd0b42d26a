// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// a changeset read from the TFVC stand-in server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/**
 * A changeset: its number, date and changes.
 */
public class Changeset {

	private final int changesetID;
	private final Calendar date;
	private final Change[] changes;

	public Changeset(int changesetID, Calendar date, Change[] changes) {
		this.changesetID = changesetID;
		this.date = date;
		this.changes = changes;
	}

	public int getChangesetID() {
		return changesetID;
	}

	public Calendar getDate() {
		return date;
	}

	/**
	 * @return the changes, or an empty array when the query did not ask for file details
	 */
	public Change[] getChanges() {
		return changes;
	}
}
