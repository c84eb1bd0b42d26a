package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Handle for metric retrieval and evaluation to an arbitrary source.
 * <p>
 * Shall only be used within one assessment computation at a time, i.e. created per assessments, not as singleton and
 * used "thread-safe".
 */
public interface IMetricEvaluationContext {

	/**
	 * Sets the current value for histories in the metric data source the context is associated to.
	 *
	 * @param currentHistoryAccessOption the history access option to retrieve the value for
	 */
	void setCurrentHistoryAccessOption(HistoryAccessOption currentHistoryAccessOption);

	/**
	 * Sets the baseline value for histories in the metric data source the context is associated to.
	 *
	 * @param baselineHistoryAccessOption the history access option to retrieve the baseline value for
	 */
	void setBaselineHistoryAccessOption(HistoryAccessOption baselineHistoryAccessOption);




	/**
	 * Checks if there is a metric directory entry in the metric data source this context is associated to at the
	 * current history access option.
	 * Will not check any schema, just if a value is available.
	 *
	 * @return true, if there is an entry in the metric data source; false otherwise.
	 * @throws StorageException when working with the storages is not possible
	 */
	boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;


	/**
	 * Retrieves the metric directory schema entry for the metric of the given threshold.
	 *
	 * @param threshold - the metric threshold
	 * @return an option with requested metric directory schema entry. Empty, if the metric does not exist in project.
	 */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold);

	/**
	 * Retrieves the metric directory schema entry for the given metric and metric schema source.
	 *
	 * @param metricName    - the unique identifier for the metric
	 * @param schemaSource  - the metric schema source for which the metric directory schema should be used
	 * @return an option with requested metric directory schema entry. Empty, if the metric does not exist in project.
	 */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName, EMetricSchemaSource schemaSource);


	/**
	 * Gets current value of the metric
	 * associated to the current history access option and metric data source of this context.
	 *
	 * @param threshold - The evaluated metric threshold.
	 * @return an option with the value of the metric
	 * or empty if metric, or metric directory entry does not exist or if values for the corresponding metric
	 * are not available at the current history access option
	 * @throws StorageException when working with the storages is not possible
	 */
	Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold) throws StorageException;

	/**
	 * Gets baseline value of the metric
	 * associated to the baseline history access option and metric data source of this context.
	 *
	 * @param threshold - The evaluated metric threshold.
	 * @return an option with the value of the metric
	 * or empty if metric, or metric directory entry does not exist or if values for the corresponding metric
	 * are not available at the baseline history access option
	 * @throws StorageException when working with the storages is not possible
	 */
	Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold) throws StorageException;

	/**
	 * Retrieves the value of the given metric and metric data source
	 * at the unit with the given Uniform Path and the history access option.
	 *
	 * @param metricName - The unique identifier of the metric
	 * @param uniformPath - The uniform path (path to resource) in the metric data source
	 * @param schemaSource - The metric schema source to be used.
	 * @param historyAccessOption - The current or baseline history access option in the metric data source.
	 * @return an option with the metric value of the metric for the corresponding {@link EMetricSchemaSource}
	 * or empty if metric directory entry does not exist or if values for the corresponding metric
	 * are not available at the respective history access option
	 * @throws StorageException when working with the storages is not possible
	 */
	Optional<Object> getMetricValue(String metricName, String uniformPath, EMetricSchemaSource schemaSource,
									HistoryAccessOption historyAccessOption) throws StorageException;


	/**
	 * Returns the metric directory entry for given path and history access option,
	 * if it exists and can be retrieved from the matching metric schema source.
	 *
	 * @param uniformPath - String representation of the {@link UniformPath} of interest.
	 * @param schemaSource - Metric schema source to be used
	 * @param historyAccessOption - option that defines which data should be accessed
	 * @return the respective metric directory entry or an empty option if metric, or metric directory entry does not exist
	 * @throws StorageException when working with the storages is not possible
	 */
	Optional<MetricDirectoryEntry> getMetricDirectoryEntry(String uniformPath, EMetricSchemaSource schemaSource,
														   HistoryAccessOption historyAccessOption) throws StorageException;


	/**
	 * Create a path to the given threshold in the evaluation configuration.
	 */
	String getThresholdPath(EvaluatedMetricThreshold threshold);

	/**
	 * Same as the threshold overload, but keyed by the metric identifier alone.
	 */
	String getThresholdPath(String metricId);



}
