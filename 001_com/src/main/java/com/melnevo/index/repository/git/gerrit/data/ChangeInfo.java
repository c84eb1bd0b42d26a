package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

/**
 * Contains information about a change.
 */
public class ChangeInfo {

	/**
	 * Gerrit timestamps have a format like <code>2021-11-25 10:50:18.000000000</code>. They
	 * are consistent throughout all data format returned by Gerrit.
	 */
	static final String GERRIT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";
	/**
	 * Gerrit timestamps carry no zone, and the parsers below treat them as UTC. Exactly nine
	 * fractional digits are required, otherwise parsing throws DateTimeParseException.
	 */
	static final DateTimeFormatter GERRIT_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(GERRIT_TIMESTAMP_FORMAT);

	/** The ID of the change in the format {project}~{branch}~{change_id} */
	@JsonProperty("id")
	public String id;

	/** The name of the project to which this change belongs */
	@JsonProperty("project")
	public String project;

	/** The name of the branch to which this change belongs */
	@JsonProperty("branch")
	public String branch;

	/** The Change-Id */
	@JsonProperty("change_id")
	public String changeId;

	/** The currently known patch sets of this change */
	@JsonProperty("revisions")
	public Map<String, RevisionInfo> revisions;

	/** The labels of the change as a map that maps the label name to the LabelInfo entry */
	@JsonProperty("labels")
	public Map<String, LabelInfo> labels;

	/** The status of the change: NEW, SUBMITTED, MERGED, ... */
	@JsonProperty("status")
	public String status;

	/** The legacy numeric ID of the change */
	@JsonProperty("_number")
	public Integer number;

	/**
	 * These match Gerrit's status strings exactly, so comparisons must stay case-sensitive.
	 */
	public static final String STATUS_MERGED = "MERGED";
	public static final String STATUS_ABANDONED = "ABANDONED";

	/** The timestamp of when the change was created. Format: <code>yyyy-MM-dd HH:mm:ss.nnnnnnnnn</code> */
	@JsonProperty("created")
	public String created;

	/** The timestamp of when the change was last updated. Format: <code>yyyy-MM-dd HH:mm:ss.nnnnnnnnn</code> */
	@JsonProperty("updated")
	public String updated;

	/** Whether the query would deliver more results if not limited. */
	@JsonProperty("_more_changes")
	public boolean moreChanges;

	/** Converts a string in the {@link #GERRIT_TIMESTAMP_FORMAT} to an {@link Instant}. */
	public Instant getCreationInstant() {
		// A null created field throws a NullPointerException, and a string not in the nine-digit
		// format throws DateTimeParseException.
		return LocalDateTime.parse(created, GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	/** @see #getCreationInstant() */
	public Instant getUpdatedInstant() {
		return LocalDateTime.parse(updated, GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	/** Returns the revision info for the newest commit in this change. */
	public Optional<RevisionInfo> getCurrentRevisionInfo() {
		// The newest revision is picked by creation time, not patch set number. An empty map gives
		// Optional.empty(), a null map throws, and among equal timestamps any one may win.
		return revisions.values().stream().max(Comparator.comparing(RevisionInfo::getCreationInstant));
	}

	@Override
	public String toString() {
		return "ChangeInfo{" +
				"id='" + id + '\'' +
				", project='" + project + '\'' +
				", branch='" + branch + '\'' +
				", changeId='" + changeId + '\'' +
				", revisions=" + revisions +
				", labels=" + labels +
				", status='" + status + '\'' +
				", number=" + number +
				", created='" + created + '\'' +
				", updated='" + updated + '\'' +
				", moreChanges=" + moreChanges +
				'}';
	}
}
