package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the derived findings index based on the changes of the tracked findings and of the content. To
 * determine the target locations of the derived findings, it uses further indices.
 */
public abstract class DerivedFindingsIndexSynchronizerBase extends SolmeRioProcessorBase {

	/** Property key storing the partition a derived finding originates from. */
	public static final String ORIGIN_PARTITION_PROPERTY = "origin-partition";

	/** Findings index. */
	private FindingsIndex findingsIndex;

	/** Delta for findings index. */
	private KeyDelta findingsKeyDelta;

	/**
	 * Delta for content indices. Implementations may decide to use either local content changes, or a global flag
	 * indicating if the generated code did change at all.
	 */
	private KeyDelta contentDelta;

	/** Content index. */
	private TokenElementIndex contentIndex;

	/** Previous content index. */
	private TokenElementIndex previousContentIndex;

	/** Elements for which we list affected target elements. */
	private final Set<String> affectedTargetElements = new HashSet<>();

	/**
	 * Source elements that were effectively present at the given location. Used to check if information from a given
	 * partition is relevant.
	 */
	private final Set<String> affectedSourceElementAndPartitions = new HashSet<>();

	/** Derived findings, indexed by target element. */
	private final ListMap<String, IndexFinding> derivedFindingsByTarget = new ListMap<>();

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", optional = false, description = "The findings schema index.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The derived findings index which is updated by this processor. */
	@ASolmeRioFieldParameter(parameter = "derived-findings", attribute = "rw-index", optional = false, description = "The index for derived findings.")
	public DerivedFindingsIndex derivedFindingsIndex;

	/** Set content index. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta contentDelta,
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index at previous revision.") TokenElementIndex previousContentIndex) {
		this.contentDelta = contentDelta;
		this.contentIndex = contentIndex;
		this.previousContentIndex = previousContentIndex;
	}

	/** Set findings index. */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the tracked finding information.")
	public void setTrackedFindingsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") FindingsIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.findingsKeyDelta = delta;
		this.findingsIndex = index;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Must run before the additions are processed, because it fills
		// affectedSourceElementAndPartitions and affectedTargetElements, which the later steps and
		// the final index update rely on.
		handleDeletions();

		// determine source file and findings
		ListMap<String, String> partitionAndUniformPaths = PartitionIndexBase
				.splitKeys(findingsKeyDelta.getAddedOrChangedKeysAsStrings());

		// The HashSet removes paths that changed in several partitions, so each source file is
		// derived only once.
		List<String> allSourceUniformPaths = filterApplicablePaths(
				new HashSet<>(partitionAndUniformPaths.getValues()));
		// The returned list is parallel to allSourceUniformPaths; the loop below pairs them by
		// index, so the two lists must stay the same length and order.
		List<TokenElementInfo> contents = contentIndex.getValues(allSourceUniformPaths, true);

		// collect the target elements of affected source files
		for (TokenElementInfo sourceElement : contents) {
			// Targets reached from changed sources are recorded even if no finding is derived for
			// them, so that stale derived findings there still get removed.
			affectedTargetElements.addAll(determineTargetElementPaths(sourceElement));
		}

		// collect findings in all partitions per source file
		Map<String, ListMap<String, IndexFinding>> sourcePathToFindings = buildSourceToFindingsMap(
				partitionAndUniformPaths);

		// now perform the actual conversion for each source path and findings
		for (int i = 0; i < allSourceUniformPaths.size(); i++) {
			String sourcePath = allSourceUniformPaths.get(i);
			// The map holds no entry for a path whose findings in every partition were filtered
			// out, so deriveFindings may receive null.
			deriveFindings(contents.get(i), sourcePathToFindings.get(sourcePath));
		}

		// Runs last, once every deriveFindings call has reported through reportDerivedFinding.
		updateDerivedFindingsIndex();

		return null;
	}

	/** Builds a map from source path to respective (partitioned) findings of that source. */
	private Map<String, ListMap<String, IndexFinding>> buildSourceToFindingsMap(
			ListMap<String, String> partitionAndUniformPaths) throws StorageException {
		Map<String, ListMap<String, IndexFinding>> sourcePathToFindings = new HashMap<>();
		for (String partition : partitionAndUniformPaths.getKeys()) {
			List<String> uniformPaths = filterApplicablePaths(partitionAndUniformPaths.getCollection(partition));
			// Partitions without applicable paths are skipped, so they never mark any derived
			// finding for discarding.
			if (uniformPaths.isEmpty()) {
				continue;
			}
			// Marking these source/partition pairs makes isDiscardedFinding drop the old derived
			// findings that came from them; reportDerivedFinding then adds fresh ones in their
			// place.
			affectedSourceElementAndPartitions
					.addAll(CollectionUtils.map(uniformPaths, x -> makePathWithPartitionKey(x, partition)));

			// The result is indexed parallel to uniformPaths.
			List<ArrayList<IndexFinding>> findings = findingsIndex.getFindings(partition, uniformPaths);
			for (int i = 0; i < uniformPaths.size(); i++) {
				sourcePathToFindings.computeIfAbsent(uniformPaths.get(i), x -> new ListMap<>())
						.addAll(partition, findings.get(i));
			}
		}
		return sourcePathToFindings;
	}

	/** Handles all deletions: We remove all derived findings and collect the affected elements. */
	private void handleDeletions() throws StorageException {
		// if the content was deleted, clear all derived findings for that file
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Deleted content keys are used directly as derived-finding keys, so this removes the
			// findings stored under the deleted targets.
			derivedFindingsIndex.removeFindings(getPartition(), contentDelta.getDeletedKeysAsStrings());
		}

		// the findings were deleted so we collect all elements that were affected by a deleted finding
		// we later compare against these to identify if a derived finding was affected
		ListMap<String, String> partitionAndUniformPaths = PartitionIndexBase
				.splitKeys(findingsKeyDelta.getDeletedKeysAsStrings());

		for (String partition : partitionAndUniformPaths.getKeys()) {
			// Deleted findings mark their source/partition pair as affected, so derived findings
			// that came from them are dropped when the index is updated.
			affectedSourceElementAndPartitions.addAll(CollectionUtils.filterAndMap(
					partitionAndUniformPaths.getCollection(partition),
					this::isPotentialSourceFile,
					x -> makePathWithPartitionKey(x, partition)));
		}

		// we also must recalculate derived finding for all deleted files, therefore we first compute the target
		// elements of affected file before the update. This gets the old content info.
		List<String> deletedUniformPaths = filterApplicablePaths(new HashSet<>(partitionAndUniformPaths.getValues()));
		// The previous index is used because the current one no longer holds the deleted content;
		// null entries are skipped below.
		List<TokenElementInfo> oldContents = previousContentIndex.getValues(deletedUniformPaths);
		for (int i = 0; i < deletedUniformPaths.size(); i++) {
			if (oldContents.get(i) != null) {
				affectedTargetElements.addAll(determineTargetElementPaths(oldContents.get(i)));
			}
		}
	}

	/** Combines the given uniform path with the partition to create a string identifying the finding in a partition. */
	private static String makePathWithPartitionKey(String uniformPath, String partition) {
		// The "#-#" separator joins path and partition into one key, for example "a/b.slx" in
		// partition "p" becomes "a/b.slx#-#p".
		return uniformPath + "#-#" + partition;
	}

	/** Filters all paths to only contain applicable paths. */
	private List<String> filterApplicablePaths(Collection<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, this::isPotentialSourceFile);
	}

	/** Updates the derived findings index. */
	private void updateDerivedFindingsIndex() throws StorageException {
		List<String> targetElementPaths = new ArrayList<>(affectedTargetElements);
		// The result is parallel to targetElementPaths; a null entry means no findings are stored
		// yet for that target.
		List<ArrayList<IndexFinding>> existingFindings = derivedFindingsIndex.getFindings(getPartition(),
				targetElementPaths);
		PairList<String, ArrayList<IndexFinding>> outputFindings = new PairList<>();
		for (int i = 0; i < targetElementPaths.size(); i++) {
			ArrayList<IndexFinding> findings = existingFindings.get(i);
			if (findings == null) {
				findings = new ArrayList<>();
			}

			// discard existing findings whose origin was affected by the changes
			findings.removeIf(this::isDiscardedFinding);

			// add the new findings
			List<IndexFinding> addedFindings = derivedFindingsByTarget.getCollection(targetElementPaths.get(i));
			if (!CollectionUtils.isNullOrEmpty(addedFindings)) {
				findings.addAll(addedFindings);
			}
			// Sorting by toString gives each target a deterministic order, whatever order the
			// findings were reported in.
			Collections.sort(findings, Comparator.comparing(DetachedFinding::toString));
			outputFindings.add(targetElementPaths.get(i), findings);
		}

		// Every affected target is written back, even one whose list ends up empty, which clears
		// its old findings.
		derivedFindingsIndex.setFindings(getPartition(), outputFindings,
				findingsSchemaIndex.getFindingsSchema());
	}

	/** Returns whether the existing derived finding has to be discarded. */
	private boolean isDiscardedFinding(IndexFinding finding) {
		Object originPartition = finding.getProperties().get(ORIGIN_PARTITION_PROPERTY);
		// The origin can only be traced through the first sibling location plus the
		// origin-partition property, both of which createDerivedFinding sets.
		if (finding.getSiblingLocations().isEmpty() || !(originPartition instanceof String)) {
			// we can't determine where the finding is from, so we discard it
			return true;
		}

		String sourcePath = finding.getSiblingLocations().get(0).getUniformPath();
		String checkKey = makePathWithPartitionKey(sourcePath, (String) originPartition);
		return affectedSourceElementAndPartitions.contains(checkKey);
	}

	/**
	 * Derives findings for the target files based on findings of a source files. You <em>must</em> call
	 * {@link #reportDerivedFinding(IndexFinding, List, String)} to report the findings.
	 */
	protected abstract void deriveFindings(TokenElementInfo tokenElementInfo, ListMap<String, IndexFinding> findings)
			throws StorageException;

	/**
	 * Reports a derived finding at the given target locations. The first location in {@code targetLocations} is the
	 * location for the primary element.
	 */
	protected void reportDerivedFinding(IndexFinding originalFinding, List<ElementLocation> targetLocations,
			String originPartition) {
		// The first location becomes the primary location, so an empty list cannot be accepted.
		CCSMAssert.isTrue(targetLocations.size() >= 1, "Must provide at least one location");

		String uniformPath = targetLocations.get(0).getUniformPath();
		// Adding the target here makes sure updateDerivedFindingsIndex writes it back, even if it
		// was not found through determineTargetElementPaths.
		affectedTargetElements.add(uniformPath);
		derivedFindingsByTarget.add(uniformPath,
				createDerivedFinding(originalFinding, targetLocations, originPartition));
	}

	/**
	 * Copies the finding to a new finding at the given target locations, keeping the original location as sibling
	 * location.
	 */
	public static IndexFinding createDerivedFinding(IndexFinding originalFinding,
			List<ElementLocation> targetLocations, String originPartition) {
		IndexFinding derivedFinding = new IndexFinding(originalFinding);
		derivedFinding.setMessage("Generated code has: " + originalFinding.getMessage());
		derivedFinding.setLocation(targetLocations.get(0));
		if (targetLocations.size() > 1) {
			derivedFinding.addSecondaryLocations(targetLocations.subList(1, targetLocations.size()));
		}
		// The original location is kept as sibling location 0, which isDiscardedFinding reads to
		// trace the finding's origin.
		derivedFinding.addSiblingLocation(originalFinding.getLocation());
		derivedFinding.setProperty(ORIGIN_PARTITION_PROPERTY, originPartition);
		return derivedFinding;
	}

	/** Determines the target element paths of a source element. */
	protected abstract List<String> determineTargetElementPaths(TokenElementInfo sourceElement)
			throws StorageException;

	/** Returns whether the uniform path potentially is a file for source element. */
	protected abstract boolean isPotentialSourceFile(String uniformPath);

	/** Returns the partition where to store the findings */
	protected abstract String getPartition();
}
