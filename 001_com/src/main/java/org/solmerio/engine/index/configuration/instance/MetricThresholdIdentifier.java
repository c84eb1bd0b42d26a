package org.solmerio.engine.index.configuration.instance;

import java.util.Objects;

/** Identifies a threshold within a configuration by group name and display name. */
public class MetricThresholdIdentifier {

	/** Name of the group. */
	private final String groupName;

	/** Display name of the threshold. */
	private final String thresholdDisplayName;

	/** Constructor. */
	public MetricThresholdIdentifier(String groupName, String thresholdDisplayName) {
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
	}

	/** Constructor for the threshold of the group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThresholdBase threshold) {
		// Uses the display name, so changing the custom name changes the identifier; metric "m"
		// with custom name "Size" in group G is G/Size.
		this(group.getName(), threshold.getDisplayName());
	}

	/** @see #groupName */
	public String getGroupName() {
		return groupName;
	}

	/** @see #thresholdDisplayName */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MetricThresholdIdentifier)) {
			return false;
		}
		MetricThresholdIdentifier identifier = (MetricThresholdIdentifier) other;
		// Objects.equals tolerates null parts; identifiers with the same null parts are equal.
		return Objects.equals(groupName, identifier.groupName)
				&& Objects.equals(thresholdDisplayName, identifier.thresholdDisplayName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, thresholdDisplayName);
	}

	@Override
	public String toString() {
		// Readable form only; equals compares both parts separately.
		return groupName + "/" + thresholdDisplayName;
	}
}
