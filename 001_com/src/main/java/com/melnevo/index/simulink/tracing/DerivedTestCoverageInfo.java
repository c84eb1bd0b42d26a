package com.melnevo.index.simulink.tracing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains test coverage for Simulink models.
 * <p>
 * We store the complete coverage mapping for all blocks, even those without any coverage.
 */
@ExportToTypeScript
public class DerivedTestCoverageInfo implements Serializable {

	/**
	 * The transient lookup fields are not serialized and are rebuilt after loading.
	 */
	private static final long serialVersionUID = 1L;

	/** Lookup from element id to info, built lazily. */
	private transient Map<String, ElementCoverageInfo> idToInfo;

	/** The coverage information for each element. */
	@JsonProperty("infos")
	private final List<ElementCoverageInfo> infos = new ArrayList<>();

	/** Timestamp when coverage was imported. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** For each element the information that is stored for coverage mapping. */
	@ExportToTypeScript
	private static class ElementCoverageInfo implements Serializable, Comparable<ElementCoverageInfo> {

		/** Version to ensure changes to this class are caught. */
		private static final long serialVersionUID = 1;

		/** Block identifier without model name. */
		@JsonProperty("elementId")
		private final String elementId;

		/** Total number of coverable lines. This includes the locations of child elements. */
		@JsonProperty("coverableLines")
		private int coverableLines;

		/** Total number of covered lines. */
		@JsonProperty("coveredLines")
		private int coveredLines;

		/** All source locations that contribute to this element. */
		@JsonProperty("mappedLocations")
		private final List<TextRegionLocation> mappedLocations = new ArrayList<>();

		/**
		 * Set of coverable locations generated temporarily to be able to efficiently test for potentially processed
		 * locations.
		 */
		private transient Set<String> coverableLineLocations;

		/**
		 * Set of covered locations generated temporarily to prevent multiple counting of uniform-path + line pairs.
		 */
		private transient Set<String> coveredLineLocations;

		/** Constructor. */
		public ElementCoverageInfo(String id) {
			this.elementId = id;
		}

		/** Removes all source file locations for which a source file is inside {@code deletedFiles}. */
		public void removeSourceFiles(Set<String> deletedFiles) {
			mappedLocations.removeIf(location -> deletedFiles.contains(location.getUniformPath()));
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(ElementCoverageInfo o) {
			return elementId.compareTo(o.elementId);
		}

		/** Returns the element id (the model-local element path). */
		public String getElementId() {
			return elementId;
		}

		/** Compacts locations, extending ranges to consecutive areas where possible. */
		public void compactMappedLocations() {
			// Sorting by path and then start line groups runs of locations that can be joined next
			// to each other.
			List<TextRegionLocation> copy = CollectionUtils.sort(mappedLocations,
					Comparator.comparing(TextRegionLocation::getUniformPath)
							.thenComparingInt(TextRegionLocation::getRawStartLine));
			mappedLocations.clear();

			TextRegionLocation previousLocation = null;
			for (TextRegionLocation location : copy) {
				if (previousLocation != null && canJoinLocations(previousLocation, location)) {
					// extend previous location with current one
					previousLocation = extendLocation(previousLocation, location);
					// replace the previously added location by the extended one
					mappedLocations.remove(mappedLocations.size() - 1);
				} else {
					previousLocation = location;
				}
				mappedLocations.add(previousLocation);
			}
		}

		/** Returns true if the two locations should be joined. */
		private static boolean canJoinLocations(TextRegionLocation previousLocation, TextRegionLocation location) {
			return previousLocation.getUniformPath().equals(location.getUniformPath())
					&& previousLocation.getRawEndLine() + 1 >= location.getRawStartLine();
		}

		/** Returns a location extending the given previous location to include the given location. */
		private static TextRegionLocation extendLocation(TextRegionLocation previousLocation,
				TextRegionLocation location) {
			return new TextRegionLocation(previousLocation.getLocation(), previousLocation.getUniformPath(), -1, -1,
					previousLocation.getRawStartLine(),
					Math.max(previousLocation.getRawEndLine(), location.getRawEndLine()));
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(elementId).append(": ").append(coveredLines).append("/").append(coverableLines);
			for (TextRegionLocation location : mappedLocations) {
				builder.append("\n  ").append(location.toLocationString());
			}
			return builder.toString();
		}
	}

	/** Removes all source file locations for which a source file is inside {@code deletedFiles}. */
	public void removeSourceFiles(Set<String> deletedFiles) {
		infos.forEach(info -> info.removeSourceFiles(deletedFiles));
		idToInfo = null;
	}

	/** Adjusts the infos to contain exactly the blocks of the given model info. */
	public void adjustToModel(SimulinkModelInfo modelInfo) {
		// we guarantee to return infos for exactly the blocks set
		Set<String> allBlockIds = new HashSet<>(modelInfo.getBlockIds());
		// The model name itself is kept as an element id, as the root for the parent walk in
		// getAffectedInfos.
		allBlockIds.add(modelInfo.getModelName());
		infos.removeIf(info -> !allBlockIds.contains(info.elementId));

		// What remains in allBlockIds are the blocks still missing an info, which get an empty one
		// each.
		allBlockIds.removeAll(new HashSet<>(CollectionUtils.map(infos, info -> info.elementId)));

		for (String id : allBlockIds) {
			infos.add(new ElementCoverageInfo(id));
		}

		idToInfo = null;
	}

	/** Inserts the given locations to the given element information. */
	public void insertSourceLocation(String elementId, TextRegionLocation sourceLocation) {
		ElementCoverageInfo info = getInfo(elementId);
		if (info != null) {
			info.mappedLocations.add(sourceLocation);
		}
	}

	/** Returns the info data for the given model-element path. */
	private ElementCoverageInfo getInfo(String modelElementPath) {
		ensureIdToInfo();
		return idToInfo.get(modelElementPath);
	}

	/** Ensures the {@link #idToInfo} member is existing. */
	private void ensureIdToInfo() {
		if (idToInfo == null) {
			// Collectors.toMap throws if two infos share an id.
			idToInfo = infos.stream().collect(Collectors.toMap(ElementCoverageInfo::getElementId, x -> x));
		}
	}

	/** Returns the uniform path of all mapped locations as stream. */
	public Stream<String> getSourceUniformPathAsStream() {
		return infos.stream().flatMap(info -> info.mappedLocations.stream())
				.map(ElementLocation::getUniformPath);
	}

	/** Recalculates the coverage given a source-path to coverage mapping. */
	public void recalculateCoverage(Map<String, LineCoverageInfo> sourcePathToCoverageInfo) {
		for (ElementCoverageInfo info : infos) {
			info.coverableLineLocations = new HashSet<>();
			info.coveredLineLocations = new HashSet<>();

			// The sets must be fresh before the loop below, since every element adds to the sets
			// of its ancestors.
			info.compactMappedLocations();
		}
		ensureIdToInfo();

		for (ElementCoverageInfo info : infos) {
			List<ElementCoverageInfo> affected = getAffectedInfos(info);
			for (TextRegionLocation location : info.mappedLocations) {
				updateAffectedForLocation(affected, location, sourcePathToCoverageInfo);
			}
		}

		for (ElementCoverageInfo info : infos) {
			info.coverableLines = info.coverableLineLocations.size();
			info.coveredLines = info.coveredLineLocations.size();
		}
	}

	/** Updates the info data of the given affected blocks to include the given source location. */
	private static void updateAffectedForLocation(List<ElementCoverageInfo> affected, TextRegionLocation location,
			Map<String, LineCoverageInfo> sourcePathToCoverageInfo) {
		// Every mapped path must have an entry in the map, because coverageInfo is used without a
		// null check.
		LineCoverageInfo coverageInfo = sourcePathToCoverageInfo.get(location.getUniformPath());

		for (int line = location.getRawStartLine(); line <= location.getRawEndLine(); line++) {
			ELineCoverage coverage = coverageInfo.getLineCoverage(line);
			if (coverage == null) {
				continue;
			}

			String locationString = location.getUniformPath() + ":" + line;

			switch (coverage) {
			case FULLY_COVERED:
			case PARTIALLY_COVERED:
				affected.forEach(info -> info.coveredLineLocations.add(locationString));
				break;
			case NOT_COVERED:
				break;
			default:
				// Any other coverage value is neither covered nor coverable, and continue skips
				// the coverable add below.
				continue;
			}
			// NOT_COVERED lines and covered lines both count as coverable.
			affected.forEach(info -> info.coverableLineLocations.add(locationString));
		}
	}

	/** Returns all infos that need to be affected due to new mappings in the given element. */
	private List<ElementCoverageInfo> getAffectedInfos(ElementCoverageInfo info) {
		List<ElementCoverageInfo> affected = new ArrayList<>();
		affected.add(info);

		// Walks the ancestors by dropping the last '/' part, for example "m/a/b" then "m/a" then
		// "m"; an ancestor with no info ends the walk.
		while (info != null && info.getElementId().contains("/")) {
			info = idToInfo.get(StringUtils.removeLastPart(info.getElementId(), '/'));
			if (info != null) {
				affected.add(info);
			}
		}

		return affected;
	}

	/** Nicely sorts all data. */
	public void sort() {
		Collections.sort(infos);
		for (ElementCoverageInfo info : infos) {
			Collections.sort(info.mappedLocations, Comparator.comparing(TextRegionLocation::toLocationString));
		}
	}

	/** Returns the first info entry's number of coverable lines or {@code 0} if no info exists. */
	public int getFirstInfoCoverableLines() {
		// After sort(), the first info is the one with the smallest id in string order.
		if (infos.isEmpty()) {
			return 0;
		}
		return infos.get(0).coverableLines;
	}

	/** Returns the first info entry's number of covered lines or {@code 0} if no info exists. */
	public int getFirstInfoCoveredLines() {
		if (infos.isEmpty()) {
			return 0;
		}
		return infos.get(0).coveredLines;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (ElementCoverageInfo info : infos) {
			builder.append(info.toString()).append("\n");
		}
		return builder.toString();
	}

	/** Returns the timestamp when coverage was generated. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the test coverage's timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
