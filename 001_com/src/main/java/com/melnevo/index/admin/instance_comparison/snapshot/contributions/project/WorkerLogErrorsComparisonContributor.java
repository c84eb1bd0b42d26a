/*
 * Collects a project's worker log errors, from local storage or from a legacy server, and reduces
 * them to a count of errors per trigger name. The two sources use different entry types,
 * ShortWorkerLog locally and LegacyShortWorkerLog remotely. Both are passed to one generic
 * counting method together with getter references, so each path yields the same kind of multiset.
 * That multiset goes into a LogErrorsComparisonContribution labelled "Worker Log Errors" under the
 * project alias.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.legacy.LegacyShortWorkerLog;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.Pair;

public class WorkerLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	public WorkerLogErrorsComparisonContributor(IndexLayer indexLayer, String projectId, String projectAlias, long endTimestamp) {
		super(indexLayer, endTimestamp, projectId, projectAlias);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// Only entries at ERROR level between timestamp 0 and endTimestamp are read from the
		// project's worker log index.
		List<ShortWorkerLog> workerLogErrors = getProjectStorageSystem().openProjectIndex(ProjectWorkerLogIndex.class, null)
				.getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);
		return new LogErrorsComparisonContribution("Worker Log Errors", projectAlias,
				computeLogErrorFrequencies(workerLogErrors, ShortWorkerLog::getTriggerName, ShortLogEntryBase::getErrorCount));
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails) throws ServiceCallException {
		// The legacy call queries the global worker short log, narrowed by project ID to error
		// severity between 0 and endTimestamp. Results are capped at 1000000, so entries beyond
		// that cap are not counted.
		List<LegacyShortWorkerLog> workerLogErrors = HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy.getGlobal("worker-short-log", serverDetails,
								Pair.createPair("min-severity", "error"),
								Pair.createPair("max-results", "1000000"),
								Pair.createPair("project", getProjectId()),
								Pair.createPair("from", Long.toString(0)),
								Pair.createPair("to", Long.toString(endTimestamp)))));
		return new LogErrorsComparisonContribution("Worker Log Errors", projectAlias,
				computeLogErrorFrequencies(workerLogErrors, LegacyShortWorkerLog::getTriggerName, LegacyShortWorkerLog::getErrorCount));
	}

	/**
	 * Adds each entry's error count to its trigger name, so entries (A, 2), (B, 1) and (A, 3) give
	 * A five times and B once. Per Guava, a count of 0 adds nothing and a negative count throws an
	 * IllegalArgumentException.
	 */
	private static <T> Multiset<String> computeLogErrorFrequencies(List<T> workerLogErrors,
			Function<T, String> triggerNameExtractor, Function<T, Integer> errorCountExtractor) {
		HashMultiset<String> logErrorFrequencies = HashMultiset.create();
		for (T workerLogError : workerLogErrors) {
			logErrorFrequencies.add(triggerNameExtractor.apply(workerLogError), errorCountExtractor.apply(workerLogError));
		}
		return logErrorFrequencies;
	}
}
