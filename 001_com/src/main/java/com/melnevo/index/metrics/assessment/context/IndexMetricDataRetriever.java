package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric data retriever for index-/project-based metric data.
 */
class IndexMetricDataRetriever extends MetricDataRetrieverBase {

	/**
	 * Constructor
	 *
	 * @param projectStorageSystem - the storage system for the project index
	 * @param metricSchema         - the schema for this metric data source
	 */
	private IndexMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem, MetricDirectorySchema metricSchema) {
		// The constructor is private; instances come only from the create factories, each fixing
		// the schema by path prefix.
		super(projectStorageSystem, metricSchema);
	}

	/**
	 * Get metric data retriever for code metrics.<br>
	 *
	 * @param projectStorageSystem The project storage system.
	 * @return The code metrics retriever.
	 * @throws StorageException If an error occured while reading from project storage system.
	 */
	public static IMetricDataRetriever createForCodeMetrics(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// The empty prefix selects the schema used for code metrics.
		MetricDirectorySchema defaultMetricSchema = ResourceServiceUtils.getMetricDirectorySchema("",
				projectStorageSystem);

		return new IndexMetricDataRetriever(projectStorageSystem, defaultMetricSchema);
	}

	/**
	 * Get metric data retriever for non-code metrics.<br>
	 *
	 * @param projectStorageSystem The project storage system.
	 * @return The non-code metrics retriever.
	 * @throws StorageException If an error occured while reading from project storage system.
	 */
	public static IMetricDataRetriever createForNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Non-code metrics use the schema stored under the external process path prefix.
		MetricDirectorySchema nonCodeMetricSchema = ResourceServiceUtils.getMetricDirectorySchema(
				ExternalProcessStepInfo.PROCESS_PATH_PREFIX,
				projectStorageSystem);

		return new IndexMetricDataRetriever(projectStorageSystem, nonCodeMetricSchema);
	}

	/**
	 * Get metric data retriever for test execution metrics.<br>
	 * @param projectStorageSystem The project storage system.
	 * @return The test execution metrics retriever.
	 * @throws StorageException If an error occured while reading from project storage system.
	 */
	public static IMetricDataRetriever createForTestExecutionMetrics(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {

		// Test execution metrics use the schema under the test path type prefix followed by the
		// separator.
		MetricDirectorySchema testExecutionMetricSchema = ResourceServiceUtils.getMetricDirectorySchema(
				UniformPath.EType.TEST.getPrefix() + UniformPathUtils.SEPARATOR,
				projectStorageSystem);

		return new IndexMetricDataRetriever(projectStorageSystem, testExecutionMetricSchema);
	}


	/**
	 * @inheritDoc
	 */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// A position of -1 means the metric is absent from this schema, so an empty result is
		// returned instead of an entry lookup.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return Optional.empty();
		}
		return Optional.of(metricSchema.getEntry(valuePosition));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// With no history access option there is no index version to open, so nothing is returned.
		if (historyAccessOption == null) {
			return Optional.empty();
		}
		MetricDirectoryIndex directoryIndex = ResourceServiceUtils
				.openMetricDirectoryIndex(uniformPath, projectStorageSystem, historyAccessOption);
		return getEntryFromIndex(directoryIndex, uniformPath);
	}

	private Optional<MetricDirectoryEntry> getEntryFromIndex(MetricDirectoryIndex index, String uniformPath)
			throws StorageException {
		MetricDirectoryEntry entry = index.getValue(uniformPath);

		// A missing entry is logged only for non-empty paths, so a lookup at the empty path misses
		// silently.
		if (entry == null && !StringUtils.isEmpty(uniformPath)) {
			logger.warn("No entry metric directory entry found for: " + uniformPath);
		}
		return Optional.ofNullable(entry);
	}

}
