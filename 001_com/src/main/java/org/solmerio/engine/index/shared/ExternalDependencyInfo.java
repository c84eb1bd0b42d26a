package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The dependencies of a file reported by an external analysis; starts empty, so it is never null after construction. */
public class ExternalDependencyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The dependencies. */
	@JsonProperty("dependencies")
	private final List<Dependency> dependencies = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ExternalDependencyInfo(@JsonProperty("dependencies") List<Dependency> dependencies) {
		// A missing or null list, such as an absent JSON property, yields an empty list. Entries
		// are copied, so later changes to the argument do not show here.
		if (dependencies != null) {
			this.dependencies.addAll(dependencies);
		}
	}

	/** Returns the (modifiable) list of dependencies. */
	public List<Dependency> getDependencies() {
		return dependencies;
	}

	/** A dependency of the file on a target (e.g. a type or file), with the places where it occurs. */
	public static class Dependency implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The target of the dependency. */
		@JsonProperty("target")
		private final String target;

		/** Locations in the file where the dependency occurs. */
		@JsonProperty("locations")
		private final List<TextRegionLocation> locations = new ArrayList<>();

		/** Constructor. */
		@JsonCreator
		public Dependency(@JsonProperty("target") String target,
				@JsonProperty("locations") List<TextRegionLocation> locations) {
			this.target = target;
			// Same rule as for the dependencies. Locations are never null, and the argument list
			// is copied.
			if (locations != null) {
				this.locations.addAll(locations);
			}
		}

		/** Returns the target. */
		public String getTarget() {
			return target;
		}

		/** Returns the (modifiable) list of locations. */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}
}
