package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A quality indicator of a configuration template: a named set of analysis groups. */
public class QualityIndicatorTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the indicator. */
	private final String name;

	/** The groups of the indicator, in order of addition. */
	private final List<AnalysisGroupDescriptor> groups = new ArrayList<>();

	/** Options that belong to the indicator itself. */
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** Constructor. */
	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		this.name = name;
		for (AnalysisGroupDescriptor group : groups) {
			addGroup(group);
		}
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** Adds a group unless a group of the same name is present. */
	public void addGroup(AnalysisGroupDescriptor group) {
		// A group whose name is already present is ignored without notice, so the first group of a
		// name wins and keeps its position.
		if (!getGroupNames().contains(group.getName())) {
			groups.add(group);
		}
	}

	/** Returns the groups. */
	public List<AnalysisGroupDescriptor> getGroups() {
		return Collections.unmodifiableList(groups);
	}

	/** Returns the names of the groups. */
	public Set<String> getGroupNames() {
		// Builds a new set on each call, so addGroup takes time linear in the number of groups.
		Set<String> names = new LinkedHashSet<>();
		for (AnalysisGroupDescriptor group : groups) {
			names.add(group.getName());
		}
		return names;
	}

	/** Removes the groups with the given names. */
	public void removeGroups(Collection<String> groupNames) {
		// Names that match no group are ignored.
		groups.removeIf(group -> groupNames.contains(group.getName()));
	}

	/** Adds options that belong to the indicator itself. */
	public void addOptions(ConfigOptionDescriptorBase... options) {
		// Options are not deduplicated; adding the same option twice lists it twice.
		this.options.addAll(Arrays.asList(options));
	}

	/** @see #options */
	public List<ConfigOptionDescriptorBase> getOptions() {
		return Collections.unmodifiableList(options);
	}
}
