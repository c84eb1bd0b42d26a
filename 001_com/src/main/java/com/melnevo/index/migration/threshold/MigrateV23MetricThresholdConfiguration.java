package com.melnevo.index.migration.threshold;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds named group of metric thresholds.
 */
public class MigrateV23MetricThresholdConfiguration
		extends
			MigrateV23NamedConfigurableObjectBase {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/** All group of metric thresholds which reside in this configuration. */
	@SuppressWarnings("unused")
	private final List<MigrateV23MetricThresholdGroup> metricThresholdGroupList = new ArrayList<MigrateV23MetricThresholdGroup>();

	/**
	 * Creates the metric configurations.
	 * 
	 * @param name
	 *            The name of the metric threshold configuration.
	 */
	public MigrateV23MetricThresholdConfiguration(String name) {
		// The configuration name is stored in the inherited final field and cannot change
		// afterwards; its group list starts empty.
		super(name);
	}

}
