package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/** The dependencies of one type on other types, each with the locations where it occurs. */
public class TypeDependencies implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The (qualified) name of the type. */
	private final String type;

	/** The locations of the dependencies by the name of the type depended on. */
	private final LinkedHashMap<String, List<ElementLocation>> dependencyLocations = new LinkedHashMap<>();

	/** Constructor. */
	public TypeDependencies(String type) {
		this.type = type;
	}

	/** Returns the name of the type. */
	public String getType() {
		return type;
	}

	/** Adds a dependency on the given type at the location. */
	public void add(String dependency, ElementLocation location) {
		// The list of locations is created with the first dependency on a type; the map keeps the
		// order in which types were first added.
		dependencyLocations.computeIfAbsent(dependency, key -> new ArrayList<>()).add(location);
	}

	/** Returns the names of the types depended on. */
	public Set<String> getDependencies() {
		// This is the live key view: removing a name here also removes its locations.
		return dependencyLocations.keySet();
	}

	/** Returns the (modifiable) locations of the dependencies by the name of the type depended on. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		return dependencyLocations;
	}

	/** Returns whether the type has no dependencies. */
	public boolean isEmpty() {
		return dependencyLocations.isEmpty();
	}

	@Override
	public String toString() {
		// Only the names of the types depended on appear, not their locations.
		return type + " -> " + dependencyLocations.keySet();
	}
}
