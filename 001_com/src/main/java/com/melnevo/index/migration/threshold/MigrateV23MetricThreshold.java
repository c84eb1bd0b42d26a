package com.melnevo.index.migration.threshold;

/**
 * Threshold class for storing individual metric thresholds.
 * 
 */
public class MigrateV23MetricThreshold
		extends
			MigrateV23NamedConfigurableObjectBase {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/**
	 * The custom name of the threshold.
	 */
	@SuppressWarnings("unused")
	private String customName;

	/**
	 * The upper threshold for warnings.
	 */
	@SuppressWarnings("unused")
	protected Double thresholdYellow;

	/**
	 * The upper threshold for errors.
	 */
	@SuppressWarnings("unused")
	protected Double thresholdRed;

	/**
	 * Whether the threshold is time dependent.
	 */
	@SuppressWarnings("unused")
	private boolean timeDependent;

	/**
	 * Optional string with path restriction.
	 */
	@SuppressWarnings("unused")
	private String pathRestriction;

	/**
	 * Whether the threshold applies to a non-code metric.
	 */
	@SuppressWarnings("unused")
	private boolean isNonCodeMetric;

	/**
	 * Constructor requiring the metric name.
	 * 
	 * @param metricName
	 *            the metric name.
	 */
	public MigrateV23MetricThreshold(String metricName) {
		// The metric name becomes the inherited final name, so every threshold is named once at
		// creation. Null is passed through unchecked.
		super(metricName);
	}
}
