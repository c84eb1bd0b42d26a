package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for all metric data retrievers.
 */
abstract class MetricDataRetrieverBase implements IMetricDataRetriever {
	protected final SchemaAwareStorageSystem projectStorageSystem;
	protected final MetricDirectorySchema metricSchema;
	protected final Logger logger = LogManager.getLogger();

	/**
	 * Constructor.
	 *
	 * @param projectStorageSystem - project storage system.
	 * @param metricSchema         - schema for this metric data source.
	 */
	MetricDataRetrieverBase(SchemaAwareStorageSystem projectStorageSystem, MetricDirectorySchema metricSchema) {
		this.projectStorageSystem = projectStorageSystem;
		this.metricSchema = metricSchema;
	}




	/**
	 * Gets the value for the given metric on the unit represented by the given {@link UniformPath} for the
	 * specified history access option.
	 *
	 * @param metricName                - the metric whose value to return.
	 * @param uniformPathWithSubPath       - uniformPath to the unit.
	 * @param historyAccessOption - the history access option for the project storage system
	 * @return metric value of requested metric.
	 * @throws StorageException If accessing the project storage system wasn't possible.
	 */
	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Invalid paths give an empty result before any storage access happens.
		if (!UniformPath.isValidPath(uniformPathWithSubPath)) {
			return Optional.empty();
		}
		Optional<MetricDirectoryEntry> directoryEntry = getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
		if (!directoryEntry.isPresent()) {
			return Optional.empty();
		}
		int metricPositionIndex = metricSchema.getValuePosition(metricName);
		// An entry exists but the schema does not know the metric; this is treated as a storage
		// error, not as an absent value.
		if (metricPositionIndex == -1) {
			throw new StorageException(metricName + " does not exist in the schema.");
		}
		// A null value at the metric position becomes an empty Optional.
		return Optional.ofNullable(directoryEntry.get().getValueWithoutNullAssert(metricPositionIndex));
	}

}
