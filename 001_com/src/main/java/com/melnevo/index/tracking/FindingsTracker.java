package com.melnevo.index.tracking;

import com.google.common.base.Functions;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.tracking.algorithm.FindingsTrackingAlgorithm;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingWithContext;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@ASolmeRioProcessor(description = "Tracks findings over multiple revisions.")
public class FindingsTracker extends SolmeRioProcessorBase {

	/** Logger for logging. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Element history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index")
	public ElementHistoryIndex historyIndex;

	/** Finding churn list index. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "rw-index")
	public FindingChurnListIndex findingChurnListIndex;

	/** Finding churn count index. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-count", attribute = "rw-index")
	public FindingChurnCountIndex findingChurnCountIndex;

	/** Code change index. */
	@ASolmeRioFieldParameter(parameter = "code-change", attribute = "r-index")
	public CodeChangeIndex codeChangeIndex;

	/** Load project options for the current commit */
	@ASolmeRioFieldParameter(parameter = "project-options", attribute = "r-index")
	public ProjectOptionIndex projectOptionIndex;

	/** Stores all known commits */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;

	/** The finding index. */
	private FindingsIndex plainFindingsIndex;

	private DerivedFindingsIndex derivedFindingsIndex;

	private KeyDelta plainFindingsDelta;
	private KeyDelta derivedFindingsDelta;

	private Set<String> allAddedFindingsKeys;
	private Set<String> allDeletedFindingsKeys;

	private TrackedFindingsIndex trackedFindingsIndex;

	private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

	private TokenElementIndex changedContentIndex;

	private List<TokenElementIndex> baselineContentIndexes;

	private Set<Set<String>> partitionTrackingGroups;

	/**
	 * Sets the plain (or subsequently "base")/derived findings index and deltas from parent to current commit. The plain
	 * findings are those occurring directly in the uniform path's content, while the derived findings are those that
	 * only occur in relation to another element (as an edge).
	 */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1)
	public void setFindings(@ASolmeRioAttribute(name = "r-index") FindingsIndex findingsIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta findingsChanges) {
		this.plainFindingsIndex = findingsIndex;
		this.plainFindingsDelta = findingsChanges;
	}

	@ASolmeRioParameter(name = "derived-findings", minOccurrences = 1, maxOccurrences = 1)
	public void setDerivedFindings(@ASolmeRioAttribute(name = "r-index") DerivedFindingsIndex derivedFindingsIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta findingsChanges) {
		this.derivedFindingsIndex = derivedFindingsIndex;
		this.derivedFindingsDelta = findingsChanges;
	}

	/** Sets previously tracked findings. */
	@ASolmeRioParameter(name = "tracked-findings", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings index.")
	public void setTrackedFindingsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The tracked findings index.") TrackedFindingsIndex trackedFindingsIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings indexes.") TrackedFindingsIndex[] previousTrackedFindingsIndexes) {
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.previousTrackedFindingsIndexes = Arrays.asList(previousTrackedFindingsIndexes);
	}

	@ASolmeRioParameter(name = "tracked-findings-by-id", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings by ID index.")
	public void setTrackedFindingsByIdIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The index to store the tracked findings accessible via their ID.") TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings by ID indexes.") TrackedFindingsByIdIndex[] previousTrackedFindingsByIdIndexes) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.previousTrackedFindingsByIdIndexes = Arrays.asList(previousTrackedFindingsByIdIndexes);
	}

	/** Provides a lookup function for the partition tracking group name a given partition belongs to */
	private final Map<String, String> trackingGroupNameByPartition = new HashMap<>();

	/** The finding blacklist index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "rw-index")
	public FindingBlacklistIndex blacklistIndex;

	/**
	 * Sets the complete contents, i.e., source code, of all net changed files and their parents at the current commit.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndex(@ASolmeRioAttribute(name = "r-index") TokenElementIndex changedContentIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes") TokenElementIndex[] baselineContentIndexes) {
		this.changedContentIndex = changedContentIndex;
		this.baselineContentIndexes = Arrays.asList(baselineContentIndexes);
	}

	@ASolmeRioParameterObject
	public final FindingIdManager idManager = new FindingIdManager();

	/**
	 * Reads options etc. before processing
	 */
	private void init() throws StorageException {
		idManager.init(commitDescriptorIndex.getDefaultBranchName());

		// Plain and derived deltas are combined, so every later path or partition lookup covers
		// both indexes.
		allAddedFindingsKeys = CollectionUtils.unionSet(plainFindingsDelta.getAddedOrChangedKeysAsStrings(),
				derivedFindingsDelta.getAddedOrChangedKeysAsStrings());
		allDeletedFindingsKeys = CollectionUtils.unionSet(plainFindingsDelta.getDeletedKeysAsStrings(),
				derivedFindingsDelta.getDeletedKeysAsStrings());

		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		partitionTrackingGroups = projectOptionRegistry
				.getOption("<p>", "partition.tracking-groups", null,
						PartitionTrackingGroupsOption.class, projectOptionIndex)
				.getPartitionTrackingGroups();

		// Create the lookup map by iterating over all partition groups
		int groupCount = 0;
		// Each set gets a name based on its position, for example the second set is named
		// "partition-tracking-group-1". A partition listed in several sets keeps the name of the
		// last set.
		for (Set<String> partitionTrackingGroup : partitionTrackingGroups) {
			for (String group : partitionTrackingGroup)
				trackingGroupNameByPartition.put(group, "partition-tracking-group-" + groupCount);

			groupCount++;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		init();

		/*
		 * The changed findings serve as potential matches to the baseline. The baseline findings are all previous
		 * tracked findings on the paths affected by the change, i.e. we fetch all new and deleted findings from the
		 * delta and collect all tracked findings on the affected paths.
		 */
		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = createChangedFindingsForUniformPathMap();
		SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath = fetchBaselineFindingsForUniformPath();

		// Baseline findings in partitions that were not changed on their uniform path
		SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath = filterUnchangedPartitionsForUniformPath(
				baselineFindingsForUniformPath);

		/*
		 * Only unchanged findings in non-grouped partitions are removed from the baseline. Unchanged findings in grouped
		 * partitions stay in the baseline.
		 */
		Set<String> groupedPartitions = partitionTrackingGroups.stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());

		// Remove unchanged findings in unchanged partitions to get effective baseline findings
		for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys())
			baselineFindingsForUniformPath.getCollection(uniformPath)
					.removeAll(CollectionUtils.filter(unchangedFindingsForUniformPath.getCollection(uniformPath),
							finding -> !groupedPartitions.contains(finding.getFindingIndexPartition())));

		// These views reflect the removal above. Later removals on the same map also change what
		// this collection shows.
		Collection<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getValues();
		Collection<TrackedFinding> changedFindings = changedFindingsForUniformPath.getValues();

		/*
		 * Collect the baseline findings of the further parent branches, excluding findings already known in the
		 * baseline of the main branch.
		 */
		Set<String> knownIdsOnMainBranch = CollectionUtils.mapToSet(baselineFindings, TrackedFinding::getId);
		List<Collection<TrackedFinding>> baselineFindingsByBranch = new ArrayList<>();
		baselineFindingsByBranch.add(baselineFindings);
		// Index 0 is the main parent, whose baseline is already added above. Indexes 1 and up are
		// further parents of a merge commit, so a non-merge commit adds no extra lists.
		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			baselineFindingsByBranch.add(fetchAndFilterBaselineFindingsForBranch(changedFindingsForUniformPath,
					knownIdsOnMainBranch, previousTrackedFindingsIndexes.get(branchIndex)));
		}

		FindingsTrackingAlgorithm trackingAlgorithm = createTrackingAlgorithm();
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedWithContext = trackingAlgorithm
				.performTracking(baselineFindingsByBranch, changedFindings);
		PairList<TrackedFinding, TrackedFinding> tracked = trackedWithContext.map(TrackedFindingWithContext::getFinding,
				TrackedFindingWithContext::getFinding);

		// This must run before the churn list and ID mapping: the baseline finding objects are
		// mutated in place to carry the current location, timestamp, message, assessment and
		// properties, and they are the ones later persisted under the baseline ID.
		synchronizeLocationAndTimestamp(tracked);

		// Remove all unchanged findings from the baseline findings
		for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys())
			baselineFindingsForUniformPath.getCollection(uniformPath)
					.removeAll(unchangedFindingsForUniformPath.getCollection(uniformPath));

		FindingChurnList churnList = createChurnList(tracked, trackedWithContext.getFirstList(),
				unchangedFindingsForUniformPath.getValues(), changedFindings, baselineFindings);
		trackFindingsRemovedInBranch(churnList);

		// Removed findings die in this commit
		churnList.getRemovedFindings().forEach(finding -> finding.setDeathCommit(commit));

		updateIdsAndPersistTrackedFindings(changedFindingsForUniformPath, unchangedFindingsForUniformPath,
				trackingAlgorithm, tracked, churnList);

		// Currently, there are no return values.
		return null;
	}

	/**
	 * Determines the final ids of the findings and persists the tracked findings.
	 */
	private void updateIdsAndPersistTrackedFindings(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath,
			FindingsTrackingAlgorithm trackingAlgorithm, PairList<TrackedFinding, TrackedFinding> tracked,
			FindingChurnList churnList) throws StorageException {
		// replace old (temp) ids with new plain ids

		Map<String, String> idMap = idManager.determineIds(churnList.getAddedFindings(),
				churnList.getFindingsAddedInBranch(), trackingAlgorithm.getChangedElements(), commit,
				trackedFindingsByIdIndex, blacklistIndex);

		// Map ids of tracked findings to their baseline ids, unless they are already mapped
		tracked.forEach(
				(baselineFinding, changedFinding) -> idMap.putIfAbsent(changedFinding.getId(), baselineFinding.getId()));

		// update the added findings of the churn list with new ids.
		Function<TrackedFinding, TrackedFinding> idUpdater = getIdUpdater(idMap);
		// Only the added findings carry temp ids that need replacing. The other lists hold
		// baseline findings whose ids are already final.
		churnList = new FindingChurnList(commit, CollectionUtils.map(churnList.getAddedFindings(), idUpdater),
				churnList.getFindingsInChangedCode(), churnList.getRemovedFindings(),
				churnList.getFindingsAddedInBranch(), churnList.getFindingsRemovedInBranch());

		// Keys are the final ids of the tracked changed findings. These same keys are later
		// removed from the by-id index before the merged findings are re-inserted.
		Map<String, TrackedFinding> baselineFindingForChangedId = createBaselineFindingForChangedIdMap(tracked, idMap);

		// Replace findings with updated ids in changedFindings
		for (UniformPath key : changedFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> findingsForUniformPath = changedFindingsForUniformPath.getCollection(key);
			List<TrackedFinding> findingsToUpdate = CollectionUtils.filter(findingsForUniformPath,
					finding -> idMap.containsKey(finding.getId()));
			// The updated copies are built with a new id. They are removed and re-added rather
			// than changed in place, because the set would otherwise hold them under stale
			// identity.
			findingsForUniformPath.removeAll(findingsToUpdate);
			findingsForUniformPath.addAll(CollectionUtils.map(findingsToUpdate, idUpdater));
		}

		// Set known ids of baseline findings
		SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = integrateTrackingInformation(
				changedFindingsForUniformPath, baselineFindingForChangedId);

		persistResults(baselineFindingForChangedId.keySet(), churnList, updatedChangedFindingsForUniformPath,
				unchangedFindingsForUniformPath, trackingAlgorithm.getChangedElements());
	}

	/**
	 * Fetches the tracked findings of a parent branch on the changed uniform paths that are neither known in the
	 * baseline of the main branch nor alive on the main branch.
	 */
	private List<TrackedFinding> fetchAndFilterBaselineFindingsForBranch(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath, Set<String> knownIdsOnMainBranch,
			TrackedFindingsIndex trackedFindingsIndexOnBranch) throws StorageException {
		List<UniformPath> affectedUniformPaths = new ArrayList<>(changedFindingsForUniformPath.getKeys());
		// Entries are null for paths that have no findings on this branch, and these are filtered
		// out below.
		List<ArrayList<TrackedFinding>> parentFindingsLists = trackedFindingsIndexOnBranch
				.getValuesForUniformPaths(affectedUniformPaths);


		/*
		 * Filter out matches from the branch points, i.e., findings that exist identically on the main branch, which is
		 * already considered in the baseline.
		 */
		List<TrackedFinding> parentFindings = parentFindingsLists.stream().filter(Objects::nonNull)
				.flatMap(Collection::stream).filter(finding -> !knownIdsOnMainBranch.contains(finding.getId()))
				.collect(Collectors.toList());


		// Filter out findings that are still alive on the main branch
		List<TrackedFinding> findingsOnMainBranch = trackedFindingsByIdIndex.getValues(CollectionUtils
				.map(parentFindings, TrackedFinding::getId));

		// A null entry means the id is unknown on the main branch. A finding without a death
		// commit is still alive there and so must not be offered to the algorithm again as a
		// branch baseline.
		Set<String> idLiveOnMainBranch = new HashSet<>(CollectionUtils.filterAndMap(findingsOnMainBranch,
				finding -> finding != null && finding.getDeathCommit() == null,
				TrackedFinding::getId));

		parentFindings.removeIf(finding -> idLiveOnMainBranch.contains(finding.getId()));

		return parentFindings;
	}

	private static Function<TrackedFinding, TrackedFinding> getIdUpdater(Map<String, String> idMap) {
		return oldFinding -> updateId(idMap, oldFinding);
	}

	private static TrackedFinding updateId(Map<String, String> idMap, TrackedFinding oldFinding) {
		String newId = idMap.get(oldFinding.getId());
		if (newId == null) {
			return oldFinding;
		}
		return TrackedFinding.Builder.from(oldFinding).withId(newId).build();
	}

	/**
	 * Computes list of findings that exist in one list (baseFindings), but not in another (findingsToRemove).
	 * Identifies findings by their ID.
	 */
	private static List<TrackedFinding> findingsDifference(Collection<TrackedFinding> baseFindings,
			Collection<TrackedFinding> findingsToRemove) {
		Set<String> idsToRemove = new HashSet<>(CollectionUtils.map(findingsToRemove, TrackedFinding::getId));
		return CollectionUtils.filter(baseFindings, finding -> !idsToRemove.contains(finding.getId()));
	}

	/** Creates and initializes the tracking algorithm. */
	private FindingsTrackingAlgorithm createTrackingAlgorithm() {
		ISolmeRioProcessorInfo processorInfo = getProcessorInfo();
		return FindingsTrackingAlgorithm.createTrackingAlgorithm(commit, trackingGroupNameByPartition,
				changedContentIndex, baselineContentIndexes, historyIndex, processorInfo.getProfilingMonitor());
	}

	/**
	 * Aggregate the changed findings for each uniformPath. To not accidentally track derived findings to the same
	 * finding they have been derived from, we add the derived findings' locations as siblings to the plain findings they
	 * have been derived from. They are correlated based on partition, finding type and location of the plain finding.
	 */
	private SetMap<UniformPath, TrackedFinding> createChangedFindingsForUniformPathMap() throws StorageException {
		// Plain findings are computed first, since they are correlated with the derived
		// findings afterwards.
		SetMap<UniformPath, TrackedFinding> changedPlainFindings = computeChangedFindingsForUniformPath(
				plainFindingsIndex, plainFindingsDelta, null);

		// Group the tracked plain findings by partition, finding type and location for later correlation with
		// derived findings. Several findings may share the same key, so we map to lists of findings.

		Map<String, List<TrackedFinding>> groupedPlainFindings = changedPlainFindings.getValues().stream()
				// Each derived finding is correlated to every matching plain finding.
				.collect(Collectors.groupingBy(this::makeGroupingKey, Collectors.toList()));

		SetMap<UniformPath, TrackedFinding> changedDerivedFindings = computeChangedFindingsForUniformPath(
				derivedFindingsIndex, derivedFindingsDelta, groupedPlainFindings);

		return new SetMap<>(changedPlainFindings, changedDerivedFindings);
	}

	/**
	 * Fetches the tracked findings for all uniform paths affected by added, changed or deleted keys of the deltas.
	 */
	private SetMap<UniformPath, TrackedFinding> fetchBaselineFindingsForUniformPath() throws StorageException {
		List<UniformPath> allUniformPaths = new ArrayList<>(
				CollectionUtils.unionSet(PartitionIndexBase.splitKeysAsUniformPaths(allAddedFindingsKeys).getValues(),
						PartitionIndexBase.splitKeysAsUniformPaths(allDeletedFindingsKeys).getValues()));

		return FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, allUniformPaths);
	}

	/**
	 * Returns a map containing all baseline findings whose partition was not changed on their uniform path by this
	 * commit.
	 */
	private SetMap<UniformPath, TrackedFinding> filterUnchangedPartitionsForUniformPath(
			SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath) {
		ListMap<String, UniformPath> uniformPathsForPartitionList = PartitionIndexBase
				.splitKeysAsUniformPaths(CollectionUtils.unionSet(allAddedFindingsKeys, allDeletedFindingsKeys));

		SetMap<UniformPath, String> changedPartitionsForUniformPath = new SetMap<>();

		for (String partition : uniformPathsForPartitionList.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartitionList.getCollection(partition);
			for (UniformPath uniformPath : uniformPaths)
				changedPartitionsForUniformPath.add(uniformPath, partition);
		}

		// An identity set is used so that the later removeAll calls on the baseline sets match
		// these exact finding objects, not findings that are merely equal.
		SetMap<UniformPath, TrackedFinding> findingsInUnchangedPartitionsForUniformPath = new SetMap<>(
				IdentityHashSet::new);
		for (UniformPath uniformPath : baselineFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getCollection(uniformPath);

			// The key set comes from this same map, so this guard only covers keys that map to no
			// collection.
			if (baselineFindings == null)
				continue;

			List<TrackedFinding> findingsInUnchangedPartitions = CollectionUtils.filter(baselineFindings,
					finding -> !changedPartitionsForUniformPath.getCollection(uniformPath)
							.contains(finding.getFindingIndexPartition()));
			findingsInUnchangedPartitionsForUniformPath.addAll(uniformPath, findingsInUnchangedPartitions);
		}
		return findingsInUnchangedPartitionsForUniformPath;
	}

	/** Builds the finding churn list. */
	private FindingChurnList createChurnList(PairList<TrackedFinding, TrackedFinding> trackedFindings,
			UnmodifiableList<TrackedFindingWithContext> trackedFindingsWithContext,
			Collection<TrackedFinding> unchangedFindings, Collection<TrackedFinding> changedFindings,
			Collection<TrackedFinding> baselineFindings) throws StorageException {
		FindingChurnList churnList = new FindingChurnList(commit);
		churnList.addAddedFindings(findingsDifference(changedFindings, trackedFindings.getSecondList()));
		churnList.addRemovedFindings(findingsDifference(baselineFindings, trackedFindings.getFirstList()));

		// A branch index above zero marks a baseline finding matched from a further parent branch,
		// that is, one that arrives through the merge.
		List<TrackedFinding> findingsAddedInBranch = CollectionUtils.filterAndMap(trackedFindingsWithContext,
				findingWithContext -> findingWithContext.getBranchIndex() > 0,
				TrackedFindingWithContext::getFinding);
		churnList.addFindingsAddedInBranch(findingsAddedInBranch);

		// Merge commits bring in code from other branches, so findings are only reduced to changed
		// code for commits with a single line of history.
		if (!commitDescriptorIndex.getCommit(commit).isMergeCommit()) {
			// Findings in changed code are only determined for non-merge commits.
			churnList.addFindingsInChangedCode(codeChangeIndex
					.reduceToFindingsInChangedCode(trackedFindings.getFirstList(), commit.getTimestamp()));
			churnList.addFindingsInChangedCode(
					codeChangeIndex.reduceToFindingsInChangedCode(unchangedFindings, commit.getTimestamp()));
		}
		return churnList;
	}

	/**
	 * Synchronizes some properties of findings tracked between branches. Properties that are synchronized are the
	 * location, last analysis timestamp and finding info (message, assessment, properties).
	 */
	private static void synchronizeLocationAndTimestamp(PairList<TrackedFinding, TrackedFinding> trackedFindings) {
		trackedFindings.forEach((baselineFinding, changedFinding) -> {
			baselineFinding.setLocation(changedFinding.getLocation());
			baselineFinding.setAnalysisTimestamp(changedFinding.getAnalysisTimestamp());

			baselineFinding.setMessage(changedFinding.getMessage());
			baselineFinding.setAssessment(changedFinding.getAssessment());
			baselineFinding.setProperties(changedFinding.getProperties());
		});
	}

	/**
	 * Creates a map from the changed id of a finding to the tracked finding in the baseline.
	 */
	private static Map<String, TrackedFinding> createBaselineFindingForChangedIdMap(
			PairList<TrackedFinding, TrackedFinding> tracked, Map<String, String> idMap) {
		return tracked.stream().collect(Collectors.toMap(pair -> {
			String oldId = pair.getSecond().getId();
			return idMap.getOrDefault(oldId, oldId);
		}, ImmutablePair::getFirst));
	}

	/**
	 * Tracks removed findings to findings with the same IDs in the further parent branches. This step is performed
	 * after the tracking.
	 */
	private void trackFindingsRemovedInBranch(FindingChurnList churnList) throws SolmeRioException {
		PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();

		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			Collection<TrackedFinding> removedFindings = churnList.getRemovedFindings();

			List<String> removedIds = CollectionUtils.map(removedFindings, TrackedFinding::getId);
			// Two removed findings with the same ID cannot both be keyed by ID for correlation,
			// because the map in correlateRemovedFindingsById would throw on a duplicate key, so
			// this branch is skipped and only logged.
			if (new HashSet<>(removedIds).size() < removedIds.size()) {
				LOGGER.error("Had duplicate removed finding IDs! Will skip tracking of findings removed in this branch.");

				Set<String> duplicates = CollectionUtils.getDuplicates(removedIds);
				for (TrackedFinding finding : CollectionUtils.filter(removedFindings,
						finding -> duplicates.contains(finding.getId()))) {
					LOGGER.error("Duplicate: " + finding);
				}

				continue;
			}

			List<TrackedFinding> allPreviousFindings = CollectionUtils.filterNullEntries(
					previousTrackedFindingsByIdIndexes.get(branchIndex).getValues(removedIds));

			PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch = correlateRemovedFindingsById(
					allPreviousFindings, removedFindings);

			tracked.addAll(findingsRemovedInBranch);

			churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);
		}
		synchronizeLocationAndTimestamp(tracked);
	}

	/**
	 * Identifies the removed findings by their ID and adjusts the death commit of the removed in the merge finding to
	 * that of the finding removed in a branch.
	 */
	private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
			Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {
		Map<String, TrackedFinding> removedInBranchById = removedInBranch.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));
		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
		for (TrackedFinding removedInMergeFinding : removedInMerge) {
			TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
			if (removedInBranchFinding == null)
				continue;

			// The finding removed by the merge takes over the death commit it already had on the
			// branch, so its death is dated to the branch commit and not to this merge.
			removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
			result.add(removedInBranchFinding, removedInMergeFinding);
		}
		return result;
	}

	/**
	 * Replaces the tracked changed findings by copies that carry the id and birth commit of their baseline finding.
	 */
	private SetMap<UniformPath, TrackedFinding> integrateTrackingInformation(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			Map<String, TrackedFinding> baselineFindingForChangedId) {
		SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = new SetMap<>(
				changedFindingsForUniformPath);
		for (UniformPath uniformPath : changedFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> findingsList = changedFindingsForUniformPath.getCollection(uniformPath);

			for (TrackedFinding changedFinding : findingsList) {
				if (!baselineFindingForChangedId.containsKey(changedFinding.getId())) {
					continue;
				}

				TrackedFinding baselineFinding = baselineFindingForChangedId.get(changedFinding.getId());

				// A finding that was matched across partitions, for example within a tracking
				// group, keeps its temp or new id here and is not given the baseline id.
				if (!changedFinding.getFindingIndexPartition()
						.equals(baselineFinding.getFindingIndexPartition())) {
					LOGGER.error("May only match findings from same partition in finding index!");
					continue;
				}

				// The copy keeps the changed finding's content and partition, but takes the
				// baseline id and birth commit so the finding's age stays unchanged.
				TrackedFinding updatedFinding = new TrackedFinding(changedFinding, baselineFinding.getId(),
						baselineFinding.getBirthCommit(), changedFinding.getFindingIndexPartition());
				updatedChangedFindingsForUniformPath.remove(uniformPath, changedFinding);
				updatedChangedFindingsForUniformPath.add(uniformPath, updatedFinding);
			}
		}
		return updatedChangedFindingsForUniformPath;
	}

	/**
	 * Computes a map of changed findings from a finding index and the changes between the current and the parent
	 * revision.
	 *
	 * @param groupedPlainFindings when passing null, no correlation will be performed, supposed to be called when first
	 *                             tracking the plain findings where no correlation input is available
	 */
	private SetMap<UniformPath, TrackedFinding> computeChangedFindingsForUniformPath(FindingsIndexBase findingsIndex,
			KeyDelta findingsDelta, Map<String, List<TrackedFinding>> groupedPlainFindings)
			throws StorageException {
		// An identity set is used because findings with equal content at different positions must
		// remain separate entries.
		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = new SetMap<>(IdentityHashSet::new);

		if (findingsDelta.isEmpty()) {
			return changedFindingsForUniformPath;
		}

		// Added keys of both deltas are split by partition. Keys of the other index yield null
		// lists and are skipped below.
		ListMap<String, UniformPath> uniformPathsForPartition = PartitionIndexBase
				.splitKeysAsUniformPaths(allAddedFindingsKeys);

		for (String partition : uniformPathsForPartition.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartition.getCollection(partition);

			List<ArrayList<IndexFinding>> changedIndexFindingsForUniformPath = findingsIndex
					.getFindingsForUniformPath(partition, uniformPaths);

			// The result lists line up by position with uniformPaths, so index i refers to
			// uniformPaths.get(i).
			for (int i = 0; i < changedIndexFindingsForUniformPath.size(); i++) {
				ArrayList<IndexFinding> changedIndexFindings = changedIndexFindingsForUniformPath.get(i);
				if (changedIndexFindings != null) {

					Collection<TrackedFinding> changedTrackedFindings = filterDuplicatesAndConvertToTrackedFindings(
							changedIndexFindings, partition);

					changedFindingsForUniformPath.addAll(uniformPaths.get(i), changedTrackedFindings);

					// This is null or empty when plain findings are computed, so only derived
					// findings attach reverse siblings.
					if (!CollectionUtils.isNullOrEmpty(groupedPlainFindings))
						attachReverseSibling(groupedPlainFindings, changedTrackedFindings);
				}
			}
		}
		return changedFindingsForUniformPath;
	}

	/**
	 * Adds the location of each derived finding as a sibling location to the matching plain origin findings.
	 *
	 * @param groupedPlainFindings must not be null, passing null here is a caller error
	 */
	private void attachReverseSibling(Map<String, List<TrackedFinding>> groupedPlainFindings,
			Collection<TrackedFinding> findings) {
		for (TrackedFinding finding : findings) {
			Object originPartition = finding.getProperties().get("origin-partition");
			// Only derived findings that have an origin partition and sibling locations can be
			// correlated back to a plain origin.
			if (originPartition instanceof String && !finding.getSiblingLocations().isEmpty()) {

				for (String groupingKey : CollectionUtils.map(finding.getSiblingLocations(),
						siblingLocation -> FindingsTracker.makeGroupingKey(
								trackingGroupNameByPartition.getOrDefault(originPartition, (String) originPartition),
								finding.getTypeId(), siblingLocation.toString()))) {

					if (!groupedPlainFindings.containsKey(groupingKey))
						continue;

					// The derived finding's normalized message must end with the origin's
					// normalized message. This narrows a grouping key that is shared by several
					// plain findings.
					groupedPlainFindings.get(groupingKey).stream()
							.filter(origin -> FindingDeltaUtils.getNormalizedFindingMessage(finding)
									.endsWith(FindingDeltaUtils.getNormalizedFindingMessage(origin)))
							.forEach(origin -> origin.addSiblingLocation(finding.getLocation()));
				}
			}
		}
	}

	/**
	 * For example, partition "p", type "t" and location "a.java:3-5" give "p:t:a.java:3-5".
	 */
	private static String makeGroupingKey(String partition, String findingTypeId, String locationString) {
		return partition + ":" + findingTypeId + ":" + locationString;
	}

	/**
	 * Creates the grouping key of a plain finding from its partition tracking group (or partition if it belongs to no
	 * group), finding type and location.
	 */
	private String makeGroupingKey(TrackedFinding finding) {
		String partition = finding.getFindingIndexPartition();
		// Grouped partitions share the group name, so plain findings of a group correlate with
		// derived findings across its partitions.
		return makeGroupingKey(trackingGroupNameByPartition.getOrDefault(partition, partition), finding.getTypeId(),
				finding.getLocationString());
	}

	/**
	 * Removes all duplicate entries according to the normalized message, location description and external id. The
	 * sibling locations of duplicates are added to the retained finding.
	 */
	private Collection<TrackedFinding> filterDuplicatesAndConvertToTrackedFindings(
			Collection<? extends IndexFinding> indexFindings, String findingIndexPartition) {
		Map<String, TrackedFinding> trackedFindings = new HashMap<>();
		for (IndexFinding finding : indexFindings) {
			// Findings with the same normalized message, location description and external-id
			// value count as one. The first one gets a temp id, and later ones only add their
			// sibling locations.
			String findingKey = FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
					+ FindingIdManager.getFindingLocationDescription(finding) + ":"
					+ finding.getProperties().get("external-id");

			if (!trackedFindings.containsKey(findingKey)) {
				trackedFindings.put(findingKey, new TrackedFinding(finding, idManager.getNextTempId(), commit,
						findingIndexPartition));
			} else {
				List<ElementLocation> siblingLocations = finding.getSiblingLocations();
				trackedFindings.get(findingKey).addSiblingLocations(siblingLocations);
			}
		}

		return trackedFindings.values();
	}

	/**
	 * Merges the old and the new findings, updates the indices, and writes metrics.
	 */
	private void persistResults(Collection<String> findingsIdsToDelete, FindingChurnList churnList,
			SetMap<UniformPath, TrackedFinding> newOrUpdatedFindingsForUniformPath,
			SetMap<UniformPath, TrackedFinding> unaffectedFindingsForUniformPath,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		// A path counts as deleted only if it has no content at this commit. Paths whose findings
		// were all removed but whose file still exists are not cleared.
		Set<UniformPath> deletedKeys = determineDeletedKeys();

		SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath = new SetMap<>(
				newOrUpdatedFindingsForUniformPath, unaffectedFindingsForUniformPath);
		// The tracked index is written per path, and deleted paths are removed before the
		// remaining paths are set.
		persistFindingsInTrackedFindingsIndex(findingsToPersistForUniformPath, deletedKeys);
		persistFindingsInFindingsByIdIndex(findingsToPersistForUniformPath, findingsIdsToDelete, churnList);
		findingChurnListIndex.setEntry(churnList);
		findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));
		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, deletedKeys,
				findingsToPersistForUniformPath);
		idManager.persistFindingsCharacteristics(newOrUpdatedFindingsForUniformPath, trackedElementByUniformPath);
	}

	/**
	 * Removes the given ids from the TrackedFindingsByIdIndex and inserts or updates the findings to persist as well as
	 * the findings removed in this commit or in a branch.
	 */
	private void persistFindingsInFindingsByIdIndex(
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath, Collection<String> findingsToDelete,
			FindingChurnList churnList) throws StorageException {
		// Old baseline entries are removed first. The final findings, together with the removed
		// ones that now carry death commits, are then inserted. If ids are the same, the later put
		// in the map wins.
		trackedFindingsByIdIndex.removeValues(findingsToDelete);

		Map<String, TrackedFinding> idToFinding = new HashMap<>();
		findingsToPersistForUniformPath.getValues()
				.forEach(finding -> idToFinding.put(finding.getId(), finding));
		// Removed findings stay in the by-id index with their death commit, so they can still be
		// found by id.
		churnList.getRemovedFindings().forEach(finding -> idToFinding.put(finding.getId(), finding));
		churnList.getFindingsRemovedInBranch().forEach(finding -> idToFinding.put(finding.getId(), finding));

		trackedFindingsByIdIndex.insertOrUpdateFindings(new ArrayList<>(idToFinding.values()));
	}

	/**
	 * Insert the new and changed findings into the TrackedFindingsIndex, and remove the findings for all files that
	 * have been deleted.
	 */
	private void persistFindingsInTrackedFindingsIndex(SetMap<UniformPath, TrackedFinding> findingsToPersist,
			Set<UniformPath> deletedKeys) throws StorageException {
		logDuplicateFindingIds(findingsToPersist);

		trackedFindingsIndex.removeValuesForUniformPaths(deletedKeys);

		PairList<UniformPath, ArrayList<TrackedFinding>> findingsToPersistForUniformPath = convertToPairList(
				findingsToPersist);
		trackedFindingsIndex.setValuesForUniformPaths(findingsToPersistForUniformPath);
	}

	/**
	 * Logs a warning for each finding id that occurs multiple times in the findings of a uniform path.
	 */
	private static void logDuplicateFindingIds(SetMap<UniformPath, TrackedFinding> findingsToPersist) {
		for (UniformPath uniformPath : findingsToPersist.getKeys()) {
			Set<TrackedFinding> findings = findingsToPersist.getCollectionOrEmpty(uniformPath);

			CounterSet<String> findingIdCount = new CounterSet<>();
			findings.forEach(finding -> findingIdCount.inc(finding.getId()));

			for (Pair<String, Integer> idAndCount : findingIdCount) {
				if (idAndCount.getSecond() > 1) {
					List<TrackedFinding> trackedFindings = CollectionUtils.filter(findings,
							finding -> finding.getId().equals(idAndCount.getFirst()));
					LOGGER.warn("Finding ID " + idAndCount.getFirst() + " occurs " + idAndCount.getSecond()
							+ " times in findings for " + uniformPath + ":\n"
							+ StringUtils.concat(trackedFindings, "\n"));
				}
			}
		}
	}

	/**
	 * Converts a SetMap of tracked findings to a PairList. In doing this, the tracked findings for each uniform path are
	 * sorted.
	 */
	private static PairList<UniformPath, ArrayList<TrackedFinding>> convertToPairList(
			SetMap<UniformPath, TrackedFinding> findingsToPersist) {
		PairList<UniformPath, ArrayList<TrackedFinding>> pairList = new PairList<>();
		for (UniformPath uniformPath : findingsToPersist.getKeys()) {
			Set<TrackedFinding> findings = findingsToPersist.getCollection(uniformPath);
			// Sorting gives a stable order for the stored list, independent of the set's iteration
			// order.
			pairList.add(uniformPath, new ArrayList<>(CollectionUtils.sort(findings)));
		}
		return pairList;
	}

	/**
	 * Determines the UniformPaths from <code>allDeletedFindingsKeys</code> which have no content in the changed
	 * content index.
	 */
	private Set<UniformPath> determineDeletedKeys() throws StorageException {
		Set<UniformPath> deletedKeys = new HashSet<>();

		ListMap<String, UniformPath> partitionMap = PartitionIndexBase.splitKeysAsUniformPaths(allDeletedFindingsKeys);
		for (String partition : partitionMap.getKeys()) {
			deletedKeys.addAll(partitionMap.getCollection(partition));
		}

		List<UniformPath> deletedKeysAsList = new ArrayList<>(deletedKeys);
		List<TokenElementInfo> content = changedContentIndex.getValuesForUniformPaths(deletedKeysAsList);

		Set<UniformPath> toBeDeleted = new HashSet<>();
		// The content list lines up by position with deletedKeysAsList, and a null entry marks a
		// path with no content.
		for (int i = 0; i < deletedKeysAsList.size(); i++) {
			if (content.get(i) == null) {
				toBeDeleted.add(deletedKeysAsList.get(i));
			}
		}
		return toBeDeleted;
	}

}
