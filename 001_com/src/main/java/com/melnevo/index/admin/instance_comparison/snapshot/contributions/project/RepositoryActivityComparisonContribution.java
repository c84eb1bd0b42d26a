/*
 * Holds one project's repository log entries and turns them into the key-value map that the base
 * class compares, with one formatted text per entry. Entries are keyed by their position in the
 * list, not by revision. So the two instances' commits are matched index by index, and one extra
 * early commit shifts every later pair.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** Instance comparison contribution data for repository activity data. */
public class RepositoryActivityComparisonContribution extends ProjectComparisonContributionBase {
	private static final long serialVersionUID = 1L;

	private static final String REPOSITORY_LOG_ENTRIES_PROPERTY = "repositoryLogEntries";
	/** The ordered list of repository log entries. */
	@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY)
	private final List<RepositoryLogEntry> repositoryLogEntries;

	/** Constructor used for deserialization. */
	@JsonCreator
	public RepositoryActivityComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY) List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// The entries are copied into a new list, so later changes to the caller's list do not
		// reach this contribution; a null list throws a NullPointerException here.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> result = new HashMap<>();
		// Keys run from "Commit 0" to "Commit n-1" in list order; for example, three entries give
		// "Commit 0", "Commit 1" and "Commit 2".
		for (int i = 0; i < repositoryLogEntries.size(); i++) {
			result.put("Commit " + i, formatLogEntry(repositoryLogEntries.get(i)));
		}
		return result;
	}

	/**
	 * Writes seven labelled lines, each ending in a newline, so a change in any one field makes
	 * the whole value for that commit differ.
	 */
	private static String formatLogEntry(RepositoryLogEntry log) {
		StringBuilder sb = new StringBuilder();
		sb.append("Revision: ").append(log.getRevision()).append("\n");
		sb.append("Commit: ").append(log.getCommit()).append("\n");
		sb.append("Author: ").append(log.getAuthor()).append("\n");
		sb.append("Message: ").append(log.getMessage()).append("\n");
		sb.append("Added: ").append(log.getNumAddedFiles()).append("\n");
		sb.append("Changed: ").append(log.getNumChangedFiles()).append("\n");
		sb.append("Deleted: ").append(log.getNumDeletedFiles()).append("\n");
		return sb.toString();
	}
}
