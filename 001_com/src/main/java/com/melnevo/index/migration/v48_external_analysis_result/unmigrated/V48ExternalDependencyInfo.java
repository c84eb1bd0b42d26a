package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Dependency list of an external analysis; starts empty, so it is never null after construction.
 */
public class V48ExternalDependencyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<UnmigratedV48Dependency> dependencies = new ArrayList<>();

	public static class UnmigratedV48Dependency implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The target of the dependency. */
		private String target;

		/** Location in file where the dependency occurs. */
		private List<V48TextRegionLocation> locations;
	}
}
