package com.melnevo.index.check;

import eu.cqse.check.CheckTextRegionLocation;
import eu.cqse.check.framework.core.ICheckContext;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Context tracking created findings for a Check.
 */
public class CheckContext extends TokenElementContext implements ICheckContext {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String INSTANCES_PROPERTY = "Instances";
	private static final String LENGTH_PROPERTY = "Length";
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/**
	 * Maps a uniform path to all the findings that occurr in that path.
	 */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/**
	 * The name of the currently executing Check.
	 */
	private String checkName = null;

	/**
	 * Index persisting the results of the phases.
	 */
	private final CheckPhaseResultIndex resultIndex;

	/**
	 * Inverted index for the results of the phases. Used by Checks to look up the uniform paths for data that is
	 * used across the file (e.g. information about clones).
	 */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/**
	 * The other Uniform Paths which were queried through the result index, i.e. where the dependencies are on other
	 * analysis results (not just ourselves). The uniformPath we precompute the analysis result for is itself not
	 * included in this set.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedOtherUniformPaths = new HashMap<>();

	/**
	 * The other values which were queried through the inverted result index, i.e. where the dependencies are on
	 * analysis results used to look up the matching uniform paths.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedValues = new HashMap<>();

	private Map<String, String> findingProperties;

	/**
	 * 
	 * Constructs an empty {@link CheckContext}.
	 * 
	 * The provided indices are only used to access the phase results. They are not modified.
	 */
	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/**
	 * Sets the check name.
	 */
	public void setCheckName(String checkName) {
		CCSMAssert.isNotNull(checkName);
		this.checkName = checkName;
	}

	/**
	 * Returns the executing Check's name.
	 */
	@Override
	public String getCheckName() {
		return checkName;
	}

	/**
	 * Creates a new finding for the entire element.
	 * <p>
	 * Note that this uses the uniform path as the element name.
	 */
	public void createFindingForElement(String message) {
		ElementLocation location = new ElementLocation(getUniformPath(), getUniformPath());
		createFindingForLocation(message, location);
	}

	/**
	 * Creates a new finding for the region spanning the given lines.
	 */
	public void createFindingForLines(String message, int startLine, int endLine,
			ECodeViewOption.ETextViewOption textView) {
		if (textView == ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT) {

			int rawStartOffset = unfilteredLineOffsetConverter.getOffset(startLine);
			// The end offset is one before the first offset of the line after endLine, so the
			// region covers endLine completely.
			int rawEndOffset = unfilteredLineOffsetConverter.getOffset(endLine + 1) - 1;

			// check if the region is completely inside a filtered region that
			// would then be removed from the view
			if (offsetTransformer.isFilteredOffset(rawStartOffset) && offsetTransformer.isFilteredOffset(rawEndOffset)) {
				// A region lying wholly in filtered text would not be visible in the view, so no
				// finding is created.
				return;
			}

			int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
			int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);
			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), rawStartOffset,
					rawEndOffset, rawStartLine, rawEndLine);

			createFindingForLocation(message, location);

		} else {

			int filteredStartOffset = filteredLineOffsetConverter.getOffset(startLine);
			// Same end-of-line computation as above, but in filtered coordinates; the offsets are
			// mapped back to raw ones below.
			int filteredEndOffset = filteredLineOffsetConverter.getOffset(endLine + 1) - 1;

			// transform offsets to unfiltered file
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(filteredStartOffset);
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(filteredEndOffset);
			int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
			int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);
			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), rawStartOffset,
					rawEndOffset, rawStartLine, rawEndLine);

			createFindingForLocation(message, location);
		}
	}

	/** Creates sibling locations in the current file. */
	public void createFindingForSiblingsInCurrentFile(String message, List<OffsetBasedRegion> regions) {

		// All findings are created first so that each one can then be linked to the complete
		// sibling list, including itself.
		List<DetachedFinding> findings = new ArrayList<>();

		for (OffsetBasedRegion region : regions) {
			// Every finding stores the total number of regions as its instance count.
			findings.add(createSiblingFindingInCurrentFile(message, region, regions.size()));
		}

		for (DetachedFinding finding : findings) {
			finding.addSiblingFindings(findings);
		}
	}

	/**
	 * Creates a new finding for the given location within the file. Also creates findings for additional siblings to
	 * that location which may be in other files.
	 */
	public void createFindingForSiblings(String message, CheckTextRegionLocation mainLocation,
			List<CheckTextRegionLocation> siblingLocations) {
		// The main location is excluded here, so INSTANCES adds one for it, like the sibling
		// findings created in the current file.
		CCSMAssert.isFalse(siblingLocations.contains(mainLocation),
				"The list of sibling locations must not contain the main location.");

		IndexFinding finding = createFindingForLocation(message, new TextRegionLocation(getUniformPath(),
				getUniformPath(), mainLocation.rawStartOffset, mainLocation.rawEndOffset, mainLocation.rawStartLine,
				mainLocation.rawEndLine));
		finding.setProperty(INSTANCES_PROPERTY, siblingLocations.size() + 1);
		// The length comes from raw offsets, whereas createSiblingFindingInCurrentFile measures it
		// on the filtered region.
		finding.setProperty(LENGTH_PROPERTY, mainLocation.rawEndOffset - mainLocation.rawStartOffset);

		for (CheckTextRegionLocation siblingLocation : siblingLocations) {
			finding.addSiblingLocation(new TextRegionLocation(siblingLocation.uniformPath, siblingLocation.uniformPath,
					siblingLocation.rawStartOffset, siblingLocation.rawEndOffset, siblingLocation.rawStartLine,
					siblingLocation.rawEndLine));
		}
	}

	/**
	 * Creates a sibling instance to a finding
	 * 
	 * @return Finding based in current file and region.
	 */
	private IndexFinding createSiblingFindingInCurrentFile(String message, OffsetBasedRegion region, int instances) {
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(region.getStart());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(region.getEnd());
		int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
		int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);
		IndexFinding finding = createFindingForLocation(message, new TextRegionLocation(getUniformPath(),
				getUniformPath(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine));
		finding.setProperty(INSTANCES_PROPERTY, instances);
		// The length is taken in filtered offsets, before transformation, so filtered-out text
		// inside the region is not counted.
		finding.setProperty(LENGTH_PROPERTY, region.getEnd() - region.getStart());

		return finding;
	}

	/**
	 * Creates a new finding for the region spanning the given offsets.
	 */
	public void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption textView) {
		if (textView == ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT) {

			// check if the region is completely inside a filtered region that
			// would then be removed from the view
			if (offsetTransformer.isFilteredOffset(startOffset) && offsetTransformer.isFilteredOffset(endOffset)) {
				// Here the offsets are already raw, so they are checked and used without
				// transformation.
				return;
			}

			int rawStartLine = unfilteredLineOffsetConverter.getLine(startOffset);
			int rawEndLine = unfilteredLineOffsetConverter.getLine(endOffset);
			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), startOffset,
					endOffset, rawStartLine, rawEndLine);
			createFindingForLocation(message, location);
		} else {

			// transform offsets to unfiltered file from filtered
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);
			int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
			int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);
			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), rawStartOffset,
					rawEndOffset, rawStartLine, rawEndLine);

			createFindingForLocation(message, location);
		}
	}

	/**
	 * Requires setFindingProperties to have been called first, because the loop below dereferences
	 * findingProperties.
	 */
	private IndexFinding createFindingForLocation(String message, ElementLocation location) {

		// The check name becomes both the finding's group and a property, so setCheckName must run
		// before any finding is created.
		IndexFinding finding = new IndexFinding(checkName, "Code Anomalies", message, location);
		finding.setProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkName);

		for (Map.Entry<String, String> findingProperty : findingProperties.entrySet()) {
			finding.setProperty(findingProperty.getKey(), findingProperty.getValue());
		}

		// Findings are grouped by the location's own uniform path, which for every caller in this
		// class is the current file.
		uniformPathToFindings.add(location.getUniformPath(), finding);
		return finding;
	}

	/**
	 * Returns all the created findings.
	 */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		return uniformPathToFindings;
	}

	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		// The returned function reads lazily; each call records a dependency when it targets
		// another path.
		return uniformPath -> readPhaseValues(phaseClass, uniformPath);
	}

	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String uniformPath) {

		// Reads of the current file's own results are not recorded as dependencies.
		if (!getUniformPath().equals(uniformPath)) {
			queriedOtherUniformPaths.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(uniformPath);
		}

		try {
			return (List<T>) (List<?>) resultIndex.getValuesCached(phaseClass, uniformPath);
		} catch (StorageException e) {
			LOGGER.error("Failed to read phase values for " + phaseClass.getSimpleName() + " and " + uniformPath, e);
			// A storage failure is logged and treated as no values, so the check keeps running
			// with empty data.
			return Collections.emptyList();
		}
	}

	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return (value) -> readInvertedPhaseValues(phaseClass, value);
	}

	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readInvertedPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String value) {

		// Every queried value is recorded, so the dependency index can find this file again when
		// that value's results change.
		queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(value);

		try {
			return (List<T>) (List<?>) invertedResultIndex.getValuesCached(phaseClass, value);
		} catch (StorageException e) {
			LOGGER.error("Failed to read inverted phase values for " + phaseClass.getSimpleName() + " and " + value, e);
			return Collections.emptyList();
		}
	}

	public <T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		try {
			List<String> allKeys = invertedResultIndex.getAllKeysCached(phaseClass);

			// Listing all keys makes this file depend on every current key of the phase.
			queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).addAll(allKeys);

			return allKeys;
		} catch (StorageException e) {
			LOGGER.error("Failed to read all phase values for " + phaseClass.getSimpleName(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Persists the tracked information on incoming dependencies in the given dependency index, and then resets those
	 * results to allow reusing the context for the Check execution on another file.
	 */
	void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex phaseResultDependencyIndex)
			throws StorageException {

		// Dependencies are stored under the current uniform path, so this must run before the
		// context moves to another file.
		phaseResultDependencyIndex.updateDependencies(getUniformPath(), queriedOtherUniformPaths, queriedValues);

		// Clearing afterwards stops one file's queries from being attributed to the next file.
		queriedOtherUniformPaths.clear();
		queriedValues.clear();
	}

	/**
	 * Sets the properties of the findings created for this file.
	 */
	public void setFindingProperties(Map<String, String> findingProperties) {
		this.findingProperties = findingProperties;
	}

}
