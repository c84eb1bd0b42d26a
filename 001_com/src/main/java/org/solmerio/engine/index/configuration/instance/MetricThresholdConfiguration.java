package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * A named configuration of metric thresholds, organized in groups. A configuration may be based on
 * another one, whose groups it inherits and may override by group name.
 */
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The groups of this configuration. */
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/** The name of the base configuration; {@code null} if there is none. */
	private String baseConfigurationName;

	/** The loaded base configuration; set by the index before the groups are computed. */
	private transient MetricThresholdConfiguration baseConfiguration;

	/** Constructor. */
	public MetricThresholdConfiguration(String name) {
		super(name);
	}

	/** Returns the (modifiable) list of groups of this configuration, without inherited groups. */
	public List<MetricThresholdGroup> getMetricThresholdGroupList() {
		// Callers change this list directly; nothing is checked until adjustAndValidateData runs.
		return metricThresholdGroupList;
	}

	/** @see #baseConfigurationName */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** @see #baseConfigurationName */
	public void setBaseConfigurationName(String baseConfigurationName) {
		this.baseConfigurationName = baseConfigurationName;
	}

	/** @see #baseConfiguration */
	public MetricThresholdConfiguration getBaseConfiguration() {
		return baseConfiguration;
	}

	/** @see #baseConfiguration */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		// Not checked against baseConfigurationName; the index sets it while walking the chain.
		this.baseConfiguration = baseConfiguration;
	}

	/**
	 * Returns the groups of this configuration and of its (loaded) base configurations, base groups
	 * first; a group of a derived configuration replaces the base group of the same name.
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups() {
		// LinkedHashMap keeps the first insertion position when a key is put again, so an
		// overriding group takes the base group's place and new groups come last. E.g. base [A, B]
		// and own [B', C] give [A, B', C].
		Map<String, MetricThresholdGroup> groupsByName = new LinkedHashMap<>();
		if (baseConfiguration != null) {
			// Recursion over the loaded chain; it ends only if the chain is acyclic, which the
			// index checks when linking.
			for (MetricThresholdGroup group : baseConfiguration.computeTransitiveMetricThresholdGroups()) {
				groupsByName.put(group.getName(), group);
			}
		}
		for (MetricThresholdGroup group : metricThresholdGroupList) {
			groupsByName.put(group.getName(), group);
		}
		return new ArrayList<>(groupsByName.values());
	}

	/** Returns the threshold of the group with the given display name, including inherited groups. */
	public Optional<MetricThreshold> findThreshold(String groupName, String thresholdDisplayName) {
		// Overrides replace whole groups, so a base group's thresholds are not searched once a
		// derived group of that name exists.
		for (MetricThresholdGroup group : computeTransitiveMetricThresholdGroups()) {
			if (!group.getName().equals(groupName)) {
				continue;
			}
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// A threshold with a custom name is found by that name, not by its metric name.
				if (threshold.getDisplayName().equals(thresholdDisplayName)) {
					return Optional.of(threshold);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Normalizes the data (empty sub paths and custom names become unset) and checks it: names must
	 * be given and display names unique within a group (see {@link #validateThresholdOrder} for the
	 * thresholds themselves).
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		// Blank names are rejected; a valid name is not trimmed.
		if (getName() == null || getName().trim().isEmpty()) {
			throw new MetricThresholdConfigurationException("The configuration must have a name.");
		}
		// Only direct self-reference is caught here; longer cycles are found when the index loads
		// the chain.
		if (getName().equals(baseConfigurationName)) {
			throw new MetricThresholdConfigurationException("Configuration " + getName() + " cannot be based on itself.");
		}
		Set<String> groupNames = new HashSet<>();
		for (MetricThresholdGroup group : metricThresholdGroupList) {
			// Names must be unique only within the own list; overriding an inherited group by name
			// is allowed.
			if (!groupNames.add(group.getName())) {
				throw new MetricThresholdConfigurationException("Group " + group.getName() + " is defined twice.");
			}
			validateGroup(group);
		}
	}

	/** Normalizes and checks the thresholds of a group. */
	private static void validateGroup(MetricThresholdGroup group) throws MetricThresholdConfigurationException {
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold threshold : group.getMetricThresholdList()) {
			if (threshold.getMetricName() == null || threshold.getMetricName().trim().isEmpty()) {
				throw new MetricThresholdConfigurationException("Group " + group.getName()
						+ " has a threshold without metric.");
			}
			// Normalized before the uniqueness check, so a blank custom name counts as the metric
			// name there.
			if (threshold.customName != null && threshold.customName.trim().isEmpty()) {
				threshold.customName = null;
			}
			if (threshold.subPath != null && threshold.subPath.trim().isEmpty()) {
				threshold.subPath = null;
			}
			// Two thresholds of the same metric are allowed if their display names differ, e.g.
			// when one has a custom name.
			if (!displayNames.add(threshold.getDisplayName())) {
				throw new MetricThresholdConfigurationException("Threshold " + threshold.getDisplayName()
						+ " is defined twice in group " + group.getName() + ".");
			}
		}
	}

	/**
	 * Checks that no set yellow threshold is beyond a set red one, in the direction the metric of the
	 * threshold has in the given metric schema (high values are bad for metrics it does not list).
	 */
	public void validateThresholdOrder(MetricDirectorySchema schema) throws MetricThresholdConfigurationException {
		// Only the own groups are checked, not inherited ones.
		for (MetricThresholdGroup group : metricThresholdGroupList) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// A metric not in the schema gets a null entry; then only LOWER_IS_WORSE reverses
				// the direction.
				int position = schema.getValuePosition(threshold.getMetricName());
				MetricDirectorySchemaEntry entry = position < 0 ? null : schema.getEntry(position);
				Double yellow = threshold.getThresholdYellow();
				Double red = threshold.getThresholdRed();
				// Red is passed as the threshold and yellow as the value: with high values bad,
				// yellow 10 and red 5 fails (10 > 5); equal values pass.
				if (yellow != null && red != null && threshold.getAssessmentSpecification()
						.createExceedsThresholdFunction(entry).apply(red, yellow)) {
					throw new MetricThresholdConfigurationException("The yellow threshold of "
							+ threshold.getDisplayName() + " in group " + group.getName()
							+ " is beyond its red threshold.");
				}
			}
		}
	}
}
