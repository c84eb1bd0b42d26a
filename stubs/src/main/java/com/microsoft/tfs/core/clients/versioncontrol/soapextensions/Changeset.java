// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// a changeset read from the TFVC stand-in server.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/**
 * A changeset: its number, owner, date, comment and changes.
 */
public class Changeset {

	private final int changesetID;
	private final String owner;
	private final Calendar date;
	private final String comment;
	private final Change[] changes;

	public Changeset(int changesetID, String owner, Calendar date, String comment, Change[] changes) {
		this.changesetID = changesetID;
		this.owner = owner;
		this.date = date;
		this.comment = comment;
		this.changes = changes;
	}

	public int getChangesetID() {
		return changesetID;
	}

	public String getOwner() {
		return owner;
	}

	public Calendar getDate() {
		return date;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * @return the changes, or an empty array when the query did not ask for file details
	 */
	public Change[] getChanges() {
		return changes;
	}
}
