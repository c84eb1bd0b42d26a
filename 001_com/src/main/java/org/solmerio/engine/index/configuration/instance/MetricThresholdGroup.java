package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.List;

/** A named group of metric thresholds. */
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The thresholds. */
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Constructor. */
	public MetricThresholdGroup(String name) {
		super(name);
	}

	/** Returns the (modifiable) list of thresholds. */
	public List<MetricThreshold> getMetricThresholdList() {
		// Returned live: thresholds are added through this list, and unique display names are
		// checked only on validation.
		return metricThresholdList;
	}
}
