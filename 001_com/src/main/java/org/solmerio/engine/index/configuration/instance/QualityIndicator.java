package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A quality indicator of an analysis profile with its analysis groups. */
public class QualityIndicator extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The analysis groups. */
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor. */
	public QualityIndicator(String name) {
		super(name);
	}

	/** Adds an analysis group. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}

	/** @see #groups */
	public List<AnalysisGroup> getGroups() {
		// Read-only view; changes go through addGroup.
		return Collections.unmodifiableList(groups);
	}

	/** Returns the names of the analysis groups. */
	public Set<String> getGroupNames() {
		// The linked set keeps the order in which groups were added, so groups sharing a name
		// appear only once, at the first position.
		Set<String> names = new LinkedHashSet<>();
		for (AnalysisGroup group : groups) {
			names.add(group.getName());
		}
		return names;
	}
}
