package org.solmerio.engine.index.configuration.model;

/** Describes a metric an analysis computes and whether it is enabled. */
public class MetricDescriptor extends ConfigurationItemBase {

	private static final long serialVersionUID = 1L;

	/** Whether the metric is computed. */
	private boolean metricEnabled;

	/** Constructor for an enabled metric. */
	public MetricDescriptor(String name, String description) {
		this(name, description, true);
	}

	/** Constructor. */
	public MetricDescriptor(String name, String description, boolean metricEnabled) {
		super(name, description);
		this.metricEnabled = metricEnabled;
	}

	/** @see #metricEnabled */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/** Sets whether the metric is enabled from "true" or "false". */
	@Override
	public void setValue(String value) {
		// Only "true" in any case enables the metric. Any other text, typos included, disables it
		// without an error.
		metricEnabled = Boolean.parseBoolean(value.trim());
	}
}
