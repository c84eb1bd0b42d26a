package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tracks the baseline findings onto the corresponding changed findings.
 */
public class FindingsTrackingAlgorithm {

	/** External Id property */
	public static final String EXTERNAL_ID_PROPERTY = "external-id";

	/** The {@link TrackedElement}s for all baseline findings per branch. */
	private final List<Map<String, TrackedElement>> baselineElementsByBranch = new ArrayList<>();

	/**
	 * The {@link TrackedElement}s that have findings. This is a map is created
	 * when Changed findings are mapped to the corresponding elements, and stores
	 * the elements for each changedFinding.
	 */
	private final Map<String, TrackedElement> changedElements = new HashMap<>();

	/** The index containing the changed (new) content elements. */
	private final TokenElementIndex changedContentIndex;

	/** The names of partition blocks to group them for tracking. */
	private final Map<String, String> trackingGroupNameByPartition;

	/** The indexes containing the baseline (old) content elements by branch. */
	private final List<TokenElementIndex> baselineContentIndexesByBranch;

	/** The changed commit */
	private final CommitDescriptor commit;
	/** The repository history */
	private final ElementHistoryIndex historyIndex;
	/** The number of branches provided by the caller */
	private final int numberOfBranches;
	/**
	 * The strategy used for matching.See {@link DiffBasedMatchingStrategy},
	 * {@link ExactMatchingStrategy}, {@link ApproximateMatchingStrategy} and
	 * {@link ExternalFindingsMatchingStrategy}
	 **/
	private final List<TrackedFindingContextMatchingStrategyBase> matchingStrategies = new ArrayList<>();

	/** The profiling monitor */
	private final IProfilingMonitor profilingMonitor;

	/** Returns a new tracking algorithm object. */
	public static FindingsTrackingAlgorithm createTrackingAlgorithm(CommitDescriptor commit,
			Map<String, String> trackingGroupNameByPartition, TokenElementIndex changedContentIndex,
			List<TokenElementIndex> baselineContentIndexes, ElementHistoryIndex historyIndex,
			IProfilingMonitor profilingMonitor) {

		// The order of the factories fixes the order in which strategies run on text region
		// findings; each later strategy only sees findings the earlier ones left unmatched.
		return new FindingsTrackingAlgorithm(commit, trackingGroupNameByPartition, changedContentIndex,
				baselineContentIndexes, historyIndex, profilingMonitor, DiffBasedMatchingStrategy::new,
				ExactMatchingStrategy::new, ExternalFindingsMatchingStrategy::new, ApproximateMatchingStrategy::new);
	}

	/**
	 * Constructor.
	 *
	 * @param commit
	 *            The commit under test descriptor containing the branches
	 * @param trackingGroupNameByPartition
	 *            The names of partition blocks to group them for tracking.
	 * @param changedContentIndex
	 *            Index containing the changed (new) content elements
	 * @param baselineContentIndexes
	 *            The indexes containing the baseline (old) content elements by
	 *            branch
	 * @param matchingStrategies
	 *            Factories to create the matching strategies
	 */
	private FindingsTrackingAlgorithm(CommitDescriptor commit, Map<String, String> trackingGroupNameByPartition,
			TokenElementIndex changedContentIndex, List<TokenElementIndex> baselineContentIndexes,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor,
			ITrackingStrategyFactory... matchingStrategies) {
		this.commit = commit;
		this.trackingGroupNameByPartition = trackingGroupNameByPartition;
		this.changedContentIndex = changedContentIndex;
		baselineContentIndexesByBranch = baselineContentIndexes;
		// The branch count comes from the baseline index list, so every per-branch list passed
		// later must have at least this many entries, in the same order.
		numberOfBranches = baselineContentIndexes.size();
		this.historyIndex = historyIndex;
		this.profilingMonitor = profilingMonitor;
		// Iterate through all the matching strategies and create them
		for (ITrackingStrategyFactory matchingStrategyFactory : matchingStrategies) {
			this.matchingStrategies.add(matchingStrategyFactory.create());
		}
	}

	/** Returns mapping between uniform path and {@link TrackedElement}s */
	public Map<String, TrackedElement> getChangedElements() {
		return changedElements;
	}

	/** Clusters the findings by their type, partition group and external ID. */
	private ListMap<String, TrackedFindingWithContext> clusterFindings(
			Collection<TrackedFindingWithContext> allFindingsWithContext) {
		ListMap<String, TrackedFindingWithContext> result = new ListMap<>();
		for (TrackedFindingWithContext finding : allFindingsWithContext) {
			result.add(getClusterKey(finding.getFinding()), finding);
		}
		return result;
	}

	/** Performs tracking for all findings in the cluster. */
	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTracking(
			List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

		List<TrackedFindingWithContext> baselineElementLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> baselineTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> baselineQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(baselineCluster, baselineElementLocationFindings, baselineTextRegionLocationFindings,
				baselineQualifiedNameLocationFindings);

		List<TrackedFindingWithContext> changedElementLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> changedTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFindingWithContext> changedQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(changedCluster, changedElementLocationFindings, changedTextRegionLocationFindings,
				changedQualifiedNameLocationFindings);

		if (!baselineElementLocationFindings.isEmpty() && !changedElementLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForElementLocation(baselineElementLocationFindings,
					changedElementLocationFindings));
		}

		if (!baselineQualifiedNameLocationFindings.isEmpty() && !changedQualifiedNameLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForQualifiedNameLocation(baselineQualifiedNameLocationFindings,
					changedQualifiedNameLocationFindings));
		}

		if (!baselineTextRegionLocationFindings.isEmpty() && !changedTextRegionLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForTextRegionLocation(baselineTextRegionLocationFindings,
					changedTextRegionLocationFindings));
		}
		return trackingResult;
	}

	/**
	 * Splits the findings by the kind of their location into the given lists.
	 */
	private static void splitFindings(List<TrackedFindingWithContext> findings,
			List<TrackedFindingWithContext> elementLocationFindings,
			List<TrackedFindingWithContext> textRegionLocationFindings,
			List<TrackedFindingWithContext> qualifiedNameLocationFindings) {
		for (TrackedFindingWithContext findingWithContext : findings) {
			ElementLocation location = findingWithContext.getFinding().getLocation();
			if (location instanceof QualifiedNameLocation) {
				qualifiedNameLocationFindings.add(findingWithContext);
			} else if (location instanceof TextRegionLocation) {
				textRegionLocationFindings.add(findingWithContext);
			} else {
				elementLocationFindings.add(findingWithContext);
			}
		}
	}

	/**
	 * Returns a String representing the cluster to which the finding belongs. This
	 * key ensures that findings are only ever matched to findings with the same
	 * type, partition (or partition block) and external ID.
	 */
	private String getClusterKey(TrackedFinding finding) {
		String partition = finding.getFindingIndexPartition();

		// A partition without a tracking group maps to itself, so ungrouped partitions cluster
		// only with themselves. Example: type "T", partition "p" grouped as "g", external ID 7
		// gives "T:g:7".
		String clusterKey = finding.getTypeId() + ":" + trackingGroupNameByPartition.getOrDefault(partition, partition);
		Object externalId = finding.getProperties().get(EXTERNAL_ID_PROPERTY);
		// Without an external ID the key has only two parts, so findings lacking the property
		// never share a cluster with findings that have one.
		if (externalId != null) {
			clusterKey += ":" + externalId;
		}
		return clusterKey;
	}

	/**
	 * Performs the tracking by looping over all the strategies and matching the
	 * baseline finding against changed findings using a combination of Diff based,
	 * Approx. matching based and One-to-One matching tracking.
	 *
	 * @param baselineFindingsForAllBranches
	 *            the findings for all the branches on the baseline. The order of
	 *            branches in the parameter should be the same as the one passed to the
	 *            constructor.
	 * @param changedFindings
	 *            the Changed findings on the changedCommit
	 * @return the pairs of (baselineFinding changedFinding) combinations
	 */
	public PairList<TrackedFindingWithContext, TrackedFindingWithContext> performTracking(
			List<Collection<TrackedFinding>> baselineFindingsForAllBranches, Collection<TrackedFinding> changedFindings)
			throws SolmeRioException {

		// Changed elements are loaded before the empty check, so getChangedElements is filled even
		// when no tracking takes place.
		changedElements.putAll(loadElements(changedFindings, changedContentIndex));

		// An empty baseline list or no changed findings yields an empty result, and no baseline
		// index is read.
		if (changedFindings.isEmpty() || baselineFindingsForAllBranches.isEmpty()) {
			return new PairList<>();
		}

		// addAll appends to the field, so calling performTracking a second time on the same object
		// would add a second set of branches after the first.
		baselineElementsByBranch.addAll(
				loadElementsForAllBranches(baselineFindingsForAllBranches, baselineContentIndexesByBranch));

		// Check if the findingsList in the index are having elements in
		// the relevant content indexes, and then
		// Process the findings to augment them with elements and build a
		// context object.
		Set<TrackedFindingWithContext> changedFindingsWithContext = augmentWithContext(
				new ArrayList<>(changedFindings), changedElements, 0);

		Set<TrackedFindingWithContext> allBaselineFindingsWithContext = addContextToFindingsForBranches(
				baselineFindingsForAllBranches, baselineElementsByBranch);

		// Set the baseline and changed elements in peer objects of both
		// changedFindingsWithContext and baselineFindingsWithContext.
		setPeerElements(changedFindingsWithContext, allBaselineFindingsWithContext);

		// Cluster the baseline and changed findings by type, partition
		// group and external ID
		ListMap<String, TrackedFindingWithContext> clusteredBaselinedFindings = clusterFindings(
				allBaselineFindingsWithContext);
		ListMap<String, TrackedFindingWithContext> clusteredChangedFindings = clusterFindings(
				changedFindingsWithContext);

		// Loop over each cluster and track the baseline and changed
		// findings (i.e., find matching positions of old and new code
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		// Only keys that appear in the baseline are visited; changed clusters with no baseline
		// counterpart produce no pairs.
		for (String key : clusteredBaselinedFindings.getKeys()) {
			List<TrackedFindingWithContext> baselineCluster = clusteredBaselinedFindings.getCollection(key);
			List<TrackedFindingWithContext> changedCluster = clusteredChangedFindings.getCollection(key);
			// If all findings are deleted, skip performing tracking
			if (changedCluster == null || changedCluster.isEmpty()) {
				continue;
			}
			trackingResult.addAll(performClusteredTracking(baselineCluster, changedCluster));
		}
		return trackingResult;
	}

	/**
	 * For every branch the strategy is executed, and in each execution the
	 * changedElement and baselineElement serves as the peer element for each of
	 * their matching findings.
	 */
	private void setPeerElements(Set<TrackedFindingWithContext> changedFindingsWithContext,
			Set<TrackedFindingWithContext> allBaselineFindingsWithContext) throws StorageException {
		for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
			BidirectionalMap<TrackedElement, TrackedElement> mapping = mapElements(
					baselineElementsByBranch.get(branchIndex), changedElements);
			int finalBranchIndex = branchIndex;
			// A changed finding stores one peer per branch; the peer is null where the branch has
			// no mapped baseline element.
			changedFindingsWithContext.forEach(finding -> finding
					.setPeerElementForBranch(mapping.getSecond(finding.getElement()), finalBranchIndex));

			// Baseline findings always store their peer at index 0, and each branch iteration
			// overwrites it; since getFirst is only non-null for elements of the current branch's
			// map, a finding from another branch may be overwritten with null.
			allBaselineFindingsWithContext.forEach(
					finding -> finding.setPeerElementForBranch(mapping.getFirst(finding.getElement()), 0));
		}
	}

	/**
	 * Loops over all the branches' findings, converts them into findings with
	 * context and adds them.
	 */
	private Set<TrackedFindingWithContext> addContextToFindingsForBranches(
			List<Collection<TrackedFinding>> baselineFindingsForBranches,
			List<Map<String, TrackedElement>> baselineElementsForBranches) {

		Set<TrackedFindingWithContext> allFindingsWithContext = new HashSet<>();
		for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
			List<TrackedFinding> baselineFindingsForBranch = new ArrayList<TrackedFinding>(
					baselineFindingsForBranches.get(branchIndex));
			Map<String, TrackedElement> baselineElementsForBranch = baselineElementsForBranches.get(branchIndex);
			Set<TrackedFindingWithContext> baselineFindingContext = augmentWithContext(baselineFindingsForBranch,
					baselineElementsForBranch, branchIndex);
			allFindingsWithContext.addAll(baselineFindingContext);
		}
		return allFindingsWithContext;
	}

	/**
	 * Called for the baseline and the new commit findings, ensures that each
	 * finding has corresponding positions of old/new code which are needed for
	 * tracking.
	 */
	private static Set<TrackedFindingWithContext> augmentWithContext(List<TrackedFinding> findings,
			Map<String, TrackedElement> elementsMap, int branchIndex) {
		// An identity set keeps findings apart even if TrackedFindingWithContext defines equals,
		// so equal-looking findings each get their own context.
		Set<TrackedFindingWithContext> result = new IdentityHashSet<>();
		for (TrackedFinding finding : findings) {
			TrackedElement element = elementsMap.get(finding.getLocation().getUniformPath());
			// Findings whose file has no loaded element or no units are dropped and can take no
			// part in tracking.
			if (element == null || element.getUnits().isEmpty()) {
				continue;
			}

			result.add(new TrackedFindingWithContext(finding, element, branchIndex));
		}
		return result;
	}

	/**
	 * Loads element info from Content indexes for all branches filtered by
	 * baseline findings
	 */
	private List<Map<String, TrackedElement>> loadElementsForAllBranches(
			List<Collection<TrackedFinding>> findingsForAllBranches, List<TokenElementIndex> elementIndexes)
			throws StorageException {

		List<Map<String, TrackedElement>> elementsForAllBranches = new ArrayList<>();
		for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
			elementsForAllBranches
					.add(loadElements(findingsForAllBranches.get(branchIndex), elementIndexes.get(branchIndex)));
		}
		return elementsForAllBranches;
	}

	/** Loads Element info from Content indexes filtered by findings */
	private static Map<String, TrackedElement> loadElements(Collection<TrackedFinding> findings,
			TokenElementIndex contentIndex) throws StorageException {

		Map<String, TrackedElement> elementsMap = new HashMap<>();
		// Paths are deduplicated so each file is read once; the index returns values in the order
		// of this list, which the loop below relies on.
		List<String> unifiedPaths = findings.stream().map(finding -> finding.getLocation().getUniformPath()).distinct()
				.collect(Collectors.toList());

		List<TokenElementInfo> elementInfos = contentIndex.getValues(unifiedPaths);
		for (int i = 0; i < elementInfos.size(); i++) {
			TokenElementInfo elementInfo = elementInfos.get(i);
			// A missing content entry for a path that still has findings stops tracking with an
			// exception instead of skipping the finding.
			if (elementInfo == null) {
				throw new StorageException("No old content found for " + unifiedPaths.get(i)
						+ " but still had findings in partition " + determinePartition(findings, unifiedPaths.get(i))
						+ "! Most likely this is a block configuration error (missing delete).");
			}
			String uniformPath = elementInfo.getUniformPath();
			elementsMap.put(uniformPath,
					new TrackedElement(uniformPath, TrackedUnitUtils.splitElementIntoUnits(elementInfo)));
		}
		return elementsMap;
	}

	/** Finds the partition that contains a finding affecting the given file */
	private static String determinePartition(Collection<TrackedFinding> findings, String uniformPath) {
		for (TrackedFinding finding : findings) {
			if (uniformPath.equals(finding.getLocation().getUniformPath())) {
				return finding.getFindingIndexPartition();
			}
		}
		return "unknown";
	}

	/**
	 * Establishes mapping from both the baseline and changed file paths which are
	 * involved in the current changed commit to the corresponding {@link
	 * TrackedElement}s by also considering origin changes made in the changed
	 * commit.
	 */
	private BidirectionalMap<TrackedElement, TrackedElement> mapElements(Map<String, TrackedElement> baselineElements,
			Map<String, TrackedElement> changedElements) throws StorageException {

		BidirectionalMap<TrackedElement, TrackedElement> mapping = new BidirectionalMap<>();

		List<String> changedUniformPaths = new ArrayList<>(changedElements.keySet());
		// The history lookup returns one entry per path, in the same order as changedUniformPaths.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(changedUniformPaths, true);

		for (int i = 0; i < changedUniformPaths.size(); i++) {
			String uniformPath = changedUniformPaths.get(i);
			ElementHistoryEntry historyEntry = historyEntries.get(i);

			String baselineUniformPath = uniformPath;
			ERepositoryChangeType changeType = historyEntry.getChangeType();

			// Only changes with the timestamp of the changed commit are
			// handled.
			if (historyEntry.getTimestamp() == commit.getTimestamp()) {
				switch (changeType) {
				case EDIT:
				case EXTERNAL_ANALYSIS_UPLOAD:
					break;
				case ORIGIN_CHANGE:
					baselineUniformPath = historyEntry.getOriginPath();
					break;
				case ADD:
					break;
				default:
					CCSMAssert.fail("Delete or unknown change type encountered!");
				}
			}

			TrackedElement baselineElement = baselineElements.get(baselineUniformPath);
			// we need to ensure that we don't cross-wire files
			if (baselineElement != null && (mapping.getFirst(baselineElement) == null
					|| changeType == ERepositoryChangeType.EDIT)) {
				mapping.put(changedElements.get(uniformPath), baselineElement);
			}
		}
		return mapping;
	}

	/**
	 * Performs tracking for all findings of the same cluster (i.e. the same type,
	 * location and/or index partition) that have an {@link ElementLocation}.
	 */
	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForElementLocation(
			List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

		// Keys are path plus normalized message, so two baseline findings with the same key
		// collapse and only the last one put can be matched.
		Map<String, TrackedFindingWithContext> findingForElementLocation = new HashMap<>();

		for (TrackedFindingWithContext baselineFinding : baselineCluster) {
			findingForElementLocation.put(
					getElementLocationMappingKey(baselineFinding.getFinding().getLocation().getUniformPath(),
							baselineFinding.getFinding()),
					baselineFinding);
		}

		// Match the baseline finding of peer element to the finding
		// using peer element and getElementLocationMappingKey()
		// peerElement is not same even for same file because of the
		// mapping to branch, for old changedFiles or deleted files
		// peerElement will be null
		for (TrackedFindingWithContext changedFinding : changedCluster) {
			// Find the element associated with the changedFinding.
			TrackedElement changedElement = changedElements
					.get(changedFinding.getFinding().getLocation().getUniformPath());
			if (changedElement == null) {
				// if elements is null for a changedFinding, unit will be
				// null,
				// will not be able to track this finding.
				continue;
			}
			// Tries to find the baseline finding (peer element) whose
			// location key
			// matches the changed finding on any branch.
			Optional<String> baselineElementLocation = IntStream.range(0, numberOfBranches)
					.mapToObj(changedFinding::getPeerElementForBranch).filter(Objects::nonNull)
					.map(peerElement -> getElementLocationMappingKey(peerElement.getUniformPath(),
							changedFinding.getFinding()))
					.filter(findingForElementLocation::containsKey).findFirst();
			// If both elements are available, make a pair of the finding
			// and it's tracked position.
			if (!baselineElementLocation.isPresent()) {
				// If nothing could be found, entry will not have been
				// added to the PairList
				continue;
			}
			// Removing the baseline entry ensures each baseline finding is paired with at most one
			// changed finding.
			trackingResult.add(findingForElementLocation.remove(baselineElementLocation.get()), changedFinding);
		}
		return trackingResult;
	}

	/**
	 * Performs tracking for all findings of the same cluster (i.e. the same type,
	 * location and/or index partition) that have a {@link QualifiedNameLocation}.
	 */
	private static PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForQualifiedNameLocation(
			List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

		// Baseline findings with equal path, qualified name and message collapse to the last one
		// put; matching is one-to-one because of the removal below.
		Map<String, TrackedFindingWithContext> findingForElementLocation = new HashMap<>();

		for (TrackedFindingWithContext baselineFinding : baselineCluster) {
			findingForElementLocation.put(getQualifiedNameLocationMappingKey(baselineFinding.getFinding()),
					baselineFinding);
		}

		for (TrackedFindingWithContext changedFinding : changedCluster) {
			TrackedFindingWithContext baselineFinding = findingForElementLocation
					.remove(getQualifiedNameLocationMappingKey(changedFinding.getFinding()));
			if (baselineFinding != null) {
				trackingResult.add(baselineFinding, changedFinding);
			}
		}
		return trackingResult;
	}

	/** Returns a String key for an element location. */
	private static String getElementLocationMappingKey(String baselineUniformPath, TrackedFinding finding) {
		return baselineUniformPath + getNormalizedMessageSuffix(finding);
	}

	/** Returns a key suffix built from the normalized finding message. */
	private static String getNormalizedMessageSuffix(TrackedFinding finding) {
		// Example: message normalized to "unused x" gives the suffix "::unused x"; with path
		// "a/B.java" the element key is "a/B.java::unused x".
		return "::" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns a String key for a QualifiedNameLocation. */
	private static String getQualifiedNameLocationMappingKey(TrackedFinding finding) {
		// Fails if the location is not a QualifiedNameLocation; splitFindings only routes such
		// findings here.
		QualifiedNameLocation qualifiedNameLocation = CCSMAssert.checkedCast(finding.getLocation(),
				QualifiedNameLocation.class);
		return qualifiedNameLocation.getUniformPath() + "::" + qualifiedNameLocation.getQualifiedName()
				+ getNormalizedMessageSuffix(finding);
	}

	/** Performs tracking for a cluster */
	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForTextRegionLocation(
			List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		Set<TrackedFindingWithContext> baselineFindingContext = new HashSet<>(baselineCluster);
		Set<TrackedFindingWithContext> changedFindingContext = new HashSet<>(changedCluster);
		for (TrackedFindingContextMatchingStrategyBase matchingStrategy : matchingStrategies) {
			// Strategies stop early once either side is exhausted, since no further pair can form.
			if (baselineFindingContext.isEmpty() || changedFindingContext.isEmpty()) {
				break;
			}
			this.profilingMonitor.startProfiling(matchingStrategy.getClass().getSimpleName());
			// Strategies receive read-only views; the sets are shrunk only here, after each
			// strategy returns.
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedFindings = matchingStrategy
					.performMatching(CollectionUtils.asUnmodifiable(baselineFindingContext),
							CollectionUtils.asUnmodifiable(changedFindingContext));

			removeTrackedFindings(baselineFindingContext, trackedFindings.getFirstList());
			removeTrackedFindings(changedFindingContext, trackedFindings.getSecondList());

			trackingResult.addAll(trackedFindings);
			this.profilingMonitor.stopProfiling(matchingStrategy.getClass().getSimpleName());
		}
		return trackingResult;
	}

	/** Removes all tracked findings from the finding context list */
	private static void removeTrackedFindings(Set<TrackedFindingWithContext> findingContexts,
			List<TrackedFindingWithContext> findingsToRemove) {

		// An IdentitySet is used for quick search of the findings to
		// remove
		Set<TrackedFindingWithContext> findingIdsToRemove = new IdentityHashSet<>(findingsToRemove);
		// Removal goes by identity, so a baseline finding consumed by one strategy is not offered
		// to the next.
		findingContexts.removeIf(findingIdsToRemove::contains);
	}

	/** Factory for {@link TrackedFindingContextMatchingStrategyBase} */
	@FunctionalInterface
	private interface ITrackingStrategyFactory {

		/**
		 * Creating tracking strategy
		 * 
		 * @return the instance of a TrackedFindingStrategy for a particular strategy
		 */
		public TrackedFindingContextMatchingStrategyBase create();
	}
}
