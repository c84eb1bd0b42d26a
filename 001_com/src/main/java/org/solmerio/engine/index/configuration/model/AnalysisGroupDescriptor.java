package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A named group of findings, metrics and options shown together in an analysis profile. */
public class AnalysisGroupDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the group. */
	private final String name;

	/** The items of the group, in order of addition. */
	private final List<ConfigurationItemBase> configurationItems = new ArrayList<>();

	/** Names of findings that a profile did not configure and that were therefore turned off. */
	private final Set<String> unconfiguredChecks = new LinkedHashSet<>();

	/** Constructor. */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
		this.name = name;
		// Items keep the order given, and duplicates stay as separate entries.
		configurationItems.addAll(Arrays.asList(items));
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** Adds an item. */
	public void add(ConfigurationItemBase item) {
		configurationItems.add(item);
	}

	/** Returns the items of the group. */
	public List<ConfigurationItemBase> getConfigurationItems() {
		return Collections.unmodifiableList(configurationItems);
	}

	/** Removes the given items. */
	public void removeItems(Collection<? extends ConfigurationItemBase> items) {
		// Removes every occurrence of each item that equals one in the collection.
		configurationItems.removeAll(items);
	}

	/** Records that the profile did not configure the finding of the given name. */
	public void addUnconfiguredCheck(String findingName) {
		// The set keeps first insertion order and ignores repeated names.
		unconfiguredChecks.add(findingName);
	}

	/** @see #unconfiguredChecks */
	public Set<String> getUnconfiguredChecks() {
		return Collections.unmodifiableSet(unconfiguredChecks);
	}

	/** Returns whether the group has an active finding or an enabled metric. */
	public boolean isActive() {
		// Returns true at the first active finding or enabled metric. Options never make a group
		// active, and an empty group is inactive.
		for (ConfigurationItemBase item : configurationItems) {
			if (item instanceof FindingDescriptor && ((FindingDescriptor) item).isActive()) {
				return true;
			}
			if (item instanceof MetricDescriptor && ((MetricDescriptor) item).isMetricEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
