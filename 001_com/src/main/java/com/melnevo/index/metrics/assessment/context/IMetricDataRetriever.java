package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Utility for retrieving metric data from code or non-code units of a project specified by an uniform path.
 */
interface IMetricDataRetriever {

	/**
	 * Gets metric directory schema entry represented by metric name.
	 *
	 * @param metricName - the unique identifier for the metric in the related schema
	 * @return an option with requested metric directory schema entry. Empty, if the metric does not exist in project.
	 */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName);

	/**
	 * Returns the metric directory entry for the given {@link UniformPath} for the specified history access option.
	 *
	 * @param uniformPath          - the target unit
	 * @param historyAccessOption  - the history access option to retrieve the value for, eg. if it is the current value
	 *                             or a historical value
	 * @return an option with requested metric directory entry contained within respective schema.
	 * Empty, if the metric does not exist in project.
	 */
	Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Gets the value for the given metric on the unit represented by the given {@link UniformPath} for the
	 * specified history access option.
	 *
	 * @param metric              - the metric whose value to return.
	 * @param uniformPath         - uniformPath to the unit.
	 * @param historyAccessOption - the history access option to retrieve the value for, eg. if it is the current value
	 *                            or a historical value
	 * @return - an option with the requested metric value. Empty, if the metric does not exist in project.
	 */
	Optional<Object> getMetricValue(String metric, String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException;
}
