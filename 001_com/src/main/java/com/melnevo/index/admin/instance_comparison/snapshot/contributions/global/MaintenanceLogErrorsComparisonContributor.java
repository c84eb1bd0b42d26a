/*
 * Builds the maintenance-log-error contribution either from the local worker log index or from a
 * legacy server's worker-short-log service, reducing each error entry to its trigger name. Both
 * paths read errors from timestamp 0 up to endTimestamp and use the same contributor label, so
 * local and legacy snapshots yield comparable maps of trigger name to error count.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.legacy.LegacyShortWorkerLog;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Extract relevant data from worker logs.
 */
public class MaintenanceLogErrorsComparisonContributor extends GlobalComparisonContributorBase {

	/** Required to construct a list from legacy worker log responses. */
	public static final ImmutableMap<String, Class<?>> ALIASES = ImmutableMap.<String, Class<?>> builder()
			.put("org.solmerio.engine.index.shared.ShortWorkerLog",
					LegacyShortWorkerLog.class)
			.build();

	/** Constructor. */
	public MaintenanceLogErrorsComparisonContributor(IndexLayer indexLayer, long endTimestamp) {
		super(indexLayer, endTimestamp);
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInput()
			throws StorageException {
		WorkerLogIndex workerLogIndex = getGlobalStorageSystem().openGlobalIndex(WorkerLogIndex.class, null);
		// Only ERROR-level entries between 0 and endTimestamp are collected, so the snapshot
		// reflects all errors up to the comparison point.
		List<ShortWorkerLog> workerLogErrors = workerLogIndex.getEntries(
				LogIndexBase.EIndexLogLevel.ERROR, 0L, endTimestamp);

		// Only trigger names survive; duplicates become counts in the contribution's multiset,
		// e.g. three errors from trigger A end up as A -> "3".
		return new MaintenanceLogErrorsComparisonContribution("Maintenance Worker Log Errors",
				CollectionUtils.map(workerLogErrors, ShortWorkerLog::getTriggerName));
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInputLegacy(
			ServerDetails serverDetails) throws ServiceCallException {
		// ALIASES lets the untyped List in the XML response deserialize into LegacyShortWorkerLog.
		// The query mirrors the local read: error severity, the "##maintenance##" project and the
		// 0 to endTimestamp range, capped at 1000000 results.
		List<LegacyShortWorkerLog> logErrors = HttpRequest.with(serverDetails, HttpRequest
				.get(IDeserializationFormat.fromXml(List.class, ALIASES),
						ServiceClientUris.Legacy.getGlobal("worker-short-log", serverDetails,
								Pair.createPair("min-severity", "error"),
								Pair.createPair("max-results", "1000000"),
								Pair.createPair("project", "##maintenance##"),
								Pair.createPair("from", Long.toString(0L)),
								Pair.createPair("to", Long.toString(endTimestamp)))));

		// The label must match the local path, because makeContributionKey combines it with the
		// class to pair local and remote contributions.
		return new MaintenanceLogErrorsComparisonContribution("Maintenance Worker Log Errors",
				CollectionUtils.map(logErrors,
						LegacyShortWorkerLog::getTriggerName));
	}

}
