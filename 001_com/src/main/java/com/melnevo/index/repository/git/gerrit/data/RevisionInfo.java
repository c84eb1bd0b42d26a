package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Contains information about a revision associated with a change.
 */
public class RevisionInfo implements Comparable<RevisionInfo> {

	/** The legacy ordinal
	 * Patch set numbers are assigned in creation-order beginning at 1,
	 * and increasing by one for each new revision (aka patch set) uploaded to Gerrit for a change.
	 */
	@JsonProperty("_number")
	public int number;

	/** The timestamp of when the revision was created. Format: <code>yyyy-MM-dd HH:mm:ss.nnnnnnnnn</code> */
	@JsonProperty("created")
	public String created;

	/**
	 * The natural order is by patch set number, while ChangeInfo picks the current revision by
	 * creation time. The two orders can disagree if timestamps do.
	 */
	@Override
	public int compareTo(RevisionInfo other) {
		return Integer.compare(number, other.number);
	}

	/** Converts a timestamp in the {@link ChangeInfo#GERRIT_TIMESTAMP_FORMAT} to an {@link Instant}. */
	public Instant getCreationInstant() {
		// The timestamp is parsed as UTC with the shared nine-digit formatter, and a null created
		// field throws.
		return LocalDateTime.parse(created, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}
}
