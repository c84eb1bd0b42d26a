package com.melnevo.index.migration.threshold;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a single group of metric thresholds.
 */
public class MigrateV23MetricThresholdGroup
		extends
			MigrateV23NamedConfigurableObjectBase {

	/** Serialization ID. **/
	private static final long serialVersionUID = 01L;

	/** The metric thresholds of this group. */
	@SuppressWarnings("unused")
	private final List<MigrateV23MetricThreshold> metricThresholdList = new ArrayList<MigrateV23MetricThreshold>();

	/**
	 * The constructor requiring a name for the metric threshold group.
	 * 
	 * @param name
	 *            the name of the threshold group.
	 * 
	 */
	public MigrateV23MetricThresholdGroup(String name) {
		// The group name goes to the inherited final field; the threshold list starts empty and
		// has no adder in this class.
		super(name);
	}

}
