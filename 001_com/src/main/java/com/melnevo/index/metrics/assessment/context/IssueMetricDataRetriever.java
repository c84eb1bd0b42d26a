/*
 * Supplies issue metric data through the common retriever contract. Every metric name resolves to
 * the single number-of-issues schema entry. Directory entries come either from counting all keys
 * of the project's issue index or from an issue query at the history timestamp. The inherited
 * getMetricValue then picks the value out of that entry by its schema position.
 */
package com.melnevo.index.metrics.assessment.context;

import com.melnevo.index.issues.IssueIndex;

import java.util.Optional;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Metric data retriever for issue-based metric data.
 */
class IssueMetricDataRetriever extends MetricDataRetrieverBase {

	/**
	 * Passed through to the issue query together with the project storage. It is needed for the
	 * non-root issue paths.
	 */
	private final SchemaAwareStorageSystem globalStorageSystem;
	private User currentUser;

	public IssueMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) {
		// The schema is always the issue metric schema, whatever metrics the project defines.
		super(projectStorageSystem, IssueMetricIndex.createMetricSchema());
		this.globalStorageSystem = globalStorageSystem;
		this.currentUser = currentUser;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// The metric name is ignored, so this never returns an empty result, even for names the
		// issue schema lacks.
		return Optional.of(IssueMetricIndex.getNumberOfIssuesDirectorySchemaEntry(metricSchema));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String path, HistoryAccessOption historyAccessOption)
			throws StorageException {
		try {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(path);
			// For the issue root, the count of all keys in the issue index is returned and the
			// history option is not consulted. This means a null option still yields a value here.
			if (uniformPath.isIssuePath() && uniformPath.isRoot()) {
				IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
				return Optional.ofNullable(IssueMetricQueryUtils
						.convertIssueValue(path, issueIndex.getAllKeys().size()));
			} else {
				// Only non-root paths need a timestamp, so a missing option gives an empty result
				// here instead of querying.
				if (historyAccessOption == null) {
					return Optional.empty();
				}
				return Optional
						.ofNullable(IssueMetricQueryUtils.getIssueMetricEntry(path, historyAccessOption.getTimestampOrNow(),
								projectStorageSystem, globalStorageSystem, currentUser));
			}
		} catch (BadRequestException e) {
			return Optional.empty();
		}
	}
}
