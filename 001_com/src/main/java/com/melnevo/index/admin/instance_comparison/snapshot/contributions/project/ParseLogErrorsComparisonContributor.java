/*
 * Turns a project's parse log into a multiset of uniform paths, with one occurrence per log entry
 * whose commit is earlier than the end timestamp, so that paths can be compared by how often they
 * appear. Entries come either from the local parse log index or, for legacy servers, from the
 * "parse-log-detailed" service. Both sources go through the same filter.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.HashMultiset;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;

/**
 * Creates parse log contribution instances
 */
public class ParseLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor. */
	public ParseLogErrorsComparisonContributor(IndexLayer indexLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(indexLayer, endTimestamp, projectId, projectAlias);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		ParseLogIndex parseLogIndex = getProjectStorageSystem()
				.openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> logEntries = parseLogIndex.getAllParseLogEntries();
		List<String> uniformPathsWithParseErrors = extractPathsWithErrors(logEntries);
		// The constructor wraps its argument in a new HashMultiset again. Iterating a multiset
		// yields every occurrence, so the counts survive the copy.
		return new LogErrorsComparisonContribution(
				"Parse Log Errors", this.projectAlias, HashMultiset.create(uniformPathsWithParseErrors));
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The XML response is deserialized into a raw List, which the filter treats as
		// ParseLogEntry elements.
		List<ParseLogEntry> logEntries = HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy
								.getProject("parse-log-detailed", serverDetails, getProjectId()))
		);
		List<String> uniformPathsWithParseErrors = extractPathsWithErrors(logEntries);
		return new LogErrorsComparisonContribution(
				"Parse Log Errors", this.projectAlias, HashMultiset.create(uniformPathsWithParseErrors));
	}

	private List<String> extractPathsWithErrors(List<ParseLogEntry> logEntries) {
		// The cutoff is strict: with an end timestamp of 200, an entry at 100 is kept and an entry
		// at exactly 200 is dropped. Entries are not checked for severity, and a path that is
		// logged twice yields two occurrences.
		return logEntries.stream()
				.filter(e -> e.getCommit().getTimestamp() < this.endTimestamp)
				.map(ParseLogEntry::getUniformPath)
				.collect(Collectors.toList());
	}
}
