/*
 * Recomputes taint-flow data for a commit and rebuilds the matching findings. When the barrier
 * delta is non-empty, `process` loads all current and enriched taint graphs. It builds a
 * topologically ordered worklist: graphs stamped with the commit's timestamp, deleted graphs,
 * their transitive callers, and graphs that recorded them as influencing methods. It then runs the
 * graph analyzer on each worklist graph, writes updated and removed enriched graphs back, and
 * creates findings for the affected uniform paths, dropping sanitized paths. `generateWorkList`
 * fills `calledMethodsMap`, `removedMethodIdentifiers` and `taintGraphsToUpdate`, which later
 * steps read, so the steps in `process` must keep their order.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.configuration.TaintAnalysisConfiguration;
import com.melnevo.index.dataflow.taintpropagation.analysisglobal.MethodTaintGraphAnalyzer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * Computes data flow paths between sources and sinks. Then uses the
 * MethodTaintGraph to calculate which methods have to be recomputed in case of
 * a commit.
 */
@ASolmeRioProcessor
public class TaintAnalysisRunner extends FindingsSynchronizerBase {

	/** Finding group name */
	public static final String FINDINGS_GROUP = "Taint Propagation";
	/**
	 * Partition used both when removing findings of deleted content and when storing the new
	 * findings, so this processor only touches its own findings.
	 */
	private static final String FINDING_PARTITION = "datataint-findings";
	/**
	 * Name of a JVM system property read through `Boolean.getBoolean`; only the exact value "true"
	 * turns on the per-item queue progress log.
	 */
	private static final String REMAINING_QUEUE_SIZE_LOG_CONFIG_OPTION = "com.melnevo.taint-analysis.remainingQueueSizeLog";

	/**
	 * Stores identifiers of changed methods in {@link
	 * #recomputedMethodIdentifiersInLastIteration} to allow for debugging (e.g.
	 * of the incremental update).
	 */
	public static boolean storeDebugInfo = false;
	/**
	 * Stores the methods that were recomputed for the last commit if
	 * {@link #storeDebugInfo} is enabled. Otherwise an empty collection is
	 * returned
	 */
	public static Collection<String> recomputedMethodIdentifiersInLastIteration = Collections.emptyList();

	/** Delta of the taint graph barrier index */
	@ASolmeRioFieldParameter(parameter = "method-taint-graph-barrier", attribute = "delta")
	public KeyDelta taintGraphBarrierIndexDelta;

	/** Taint graph index */
	@ASolmeRioFieldParameter(parameter = "method-taint-graphs", attribute = "r-index")
	public MethodTaintGraphIndex taintGraphIndex;

	/** Enriched taint graph index */
	@ASolmeRioFieldParameter(parameter = "enriched-method-taint-graphs", attribute = "rw-index")
	public EnrichedMethodTaintGraphIndex enrichedTaintGraphIndex;

	/**
	 * Call Index required for computing the set of methods influenced by a
	 * changed method.
	 */
	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "r-index")
	public MethodCallIndex methodCallIndex;

	/** Inverted call index. @see {@link #methodCallIndex}. */
	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "r-index")
	public MethodCallIndex inverseMethodCallIndex;

	/** Commit to get new MethodTaintGraphs. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Options */
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/** Option name. */
	@ASolmeRioParameter(name = "taint-analysis-option", description = "A list of options for this step of the analysis.")
	public void addOption(@ASolmeRioAttribute(name = "values", description = "option value.") ETaintAnalysisOptions optionName) {
		// The collected options are handed unchanged to each `MethodTaintGraphAnalyzer` created in
		// `performTaintAnalysis`.
		options.add(optionName);
	}

	/** Size limit for number of generated taint flow paths */
	@ASolmeRioFieldParameter(parameter = "path-limit", attribute = "value", description = "The max. number of paths considered between two statements.")
	public int maxPathsBetweenStatements = 100;

	/** Sanitizer patterns */
	private final ArrayList<String> sanitizerPatterns = new ArrayList<>();

	/** Call index used to determine influenced by and influencing methods. */
	private Map<String, Set<String>> calledMethodsMap;

	/**
	 * Adds a sanitizer pattern.
	 * 
	 * @param pattern
	 *            Sanitizer pattern.
	 */
	@ASolmeRioParameter(name = "sanitizer-patterns", description = "A list of options for this step of the analysis.")
	public void addSanitizerPattern(
			@ASolmeRioAttribute(name = "values", description = "sanitizerPattern.") String pattern) {
		// Patterns are kept raw here and parsed only when findings are created, by
		// `readSanitizerPatterns`, as either "SINKTYPE:methodName" or a bare "methodName".
		sanitizerPatterns.add(pattern);
	}

	/**
	 * Monitors are keyed by name and never removed from this map, so `startMonitor` asserts if the
	 * same name is started twice on one instance.
	 */
	private final Map<String, PerformanceMonitor> performanceMonitors = new HashMap<>();
	/**
	 * Enriched-graph ids to drop from the index: every worklist id and every deleted id, plus
	 * recomputed ids the analyzer produced no enriched graph for.
	 */
	private final Set<String> removedMethodIdentifiers = new HashSet<>();
	/**
	 * Recomputed enriched graphs by method id; it is passed together with
	 * `removedMethodIdentifiers` to the enriched index update.
	 */
	private final Map<String, MethodTaintGraphWithPaths> taintGraphsToUpdate = new HashMap<>();

	private void startMonitor(String name) {
		CCSMAssert.isFalse(performanceMonitors.containsKey(name),
				"Trying to start an existing performance monitor");
		performanceMonitors.put(name, PerformanceMonitor.create());
	}

	private void stopMonitor(String name) {
		CCSMAssert.isTrue(performanceMonitors.containsKey(name),
				"Trying to stop an unknown performance monitor");
		performanceMonitors.get(name).stop();
	}

	/**
	 * Monitors still running are stopped first. This covers an error thrown out of the analysis
	 * loop before `stopMonitor` ran, since this method is called from a finally block.
	 */
	private void logPerformance() {
		StringBuilder sb = new StringBuilder(
				"Performance statistics (discarding entries with 0 seconds):\n");
		for (Map.Entry<String, PerformanceMonitor> entry : performanceMonitors
				.entrySet()) {
			if (!entry.getValue().isStopped()) {
				entry.getValue().stop();
			}
			// Monitors reporting zero seconds are left out of the debug output.
			if (entry.getValue().getSeconds() == 0) {
				continue;
			}
			sb.append("\t").append(entry.getKey()).append(": ")
					.append(entry.getValue().getSeconds()).append(" seconds\n");
		}
		getLogger().debug(sb.toString());
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		try {
			// Findings for deleted content keys are removed before the early return below, so
			// deletions are applied even when no taint graph changed.
			findingsIndex.removeFindings(FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());

			// With no barrier change nothing is recomputed; the finally block still logs
			// performance.
			if (taintGraphBarrierIndexDelta.isEmpty()) {
				return null;
			}

			Map<String, MethodTaintGraph> taintGraphbyMethodId = taintGraphIndex
					.getAllMethodTaintGraphs();
			Map<String, MethodTaintGraphWithPaths> enrichedTaintGraphbyMethodId = enrichedTaintGraphIndex
					.getAllMethodTaintGraphs();

			// The worklist is in topological order from `generateWorkList`, so callees are
			// analyzed before their callers.
			List<String> workList = generateWorkList(taintGraphbyMethodId,
					enrichedTaintGraphbyMethodId);
			// Starts the working map with the old enriched graphs of methods not in the worklist.
			// Worklist graphs have an entry afterwards only if the analyzer puts one there, and
			// `updateEnrichedTaintGraphIndex` checks for that.
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs = getOldGraphsForUnchangedGraphIds(
					new HashSet<>(workList), enrichedTaintGraphbyMethodId);

			performTaintAnalysis(workList, enrichedMethodTaintGraphs,
					taintGraphbyMethodId);

			// only recorded for debugging purposes
			if (storeDebugInfo) {
				// Stores the worklist list object itself, without copying it.
				recomputedMethodIdentifiersInLastIteration = workList;
			}

			// The index is written before `createFindings`, because `createFindingsForGraphs`
			// reads the enriched graphs back from this index.
			enrichedTaintGraphIndex.updateMethodTaintGraphs(taintGraphsToUpdate,
					removedMethodIdentifiers);
			// Findings are rebuilt only for uniform paths that contain at least one worklist
			// method.
			ListMap<String, IndexFinding> findings = createFindings(workList);

			// Convert the multimap to a pair list for storing in the index.
			PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
			// Every affected uniform path has a key, possibly with an empty list, because
			// `createFindingsForGraphs` adds each path before collecting its findings.
			for (String uniformPath : findings.getKeys()) {
				values.add(uniformPath, new ArrayList<>(findings.getCollection(uniformPath)));
			}
			findingsIndex.setFindings(FINDING_PARTITION, values, findingsSchemaIndex.getFindingsSchema());
			return null;
		} finally {
			logPerformance();
		}
	}

	/**
	 * Creates a worklist: Set of Identifiers of methods taint graphs requiring
	 * an update
	 */
	private List<String> generateWorkList(
			Map<String, MethodTaintGraph> methodTaintGraphEntries,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries) throws StorageException {
		// Key sets of the current raw graphs and of the stored enriched graphs; their difference
		// below identifies deleted methods.
		UnmodifiableSet<String> allTaintGraphIds = CollectionUtils.asUnmodifiable(methodTaintGraphEntries.keySet());
		UnmodifiableSet<String> allEnrichedTaintGraphIds = CollectionUtils.asUnmodifiable(enrichedMethodTaintGraphEntries.keySet());
		// Graphs whose timestamp equals the commit timestamp count as new or changed in this
		// commit.
		UnmodifiableSet<String> newTaintGraphIds = CollectionUtils
				.asUnmodifiable(getGraphsIdsFromCommit(methodTaintGraphEntries, commit));
		Set<String> deletedGraphIds = CollectionUtils.differenceSet(allEnrichedTaintGraphIds, allTaintGraphIds);
		// Removes deleted ids from the map passed in, which is the same map `process` later uses
		// as the base of the working enriched graphs.
		deletedGraphIds.forEach(enrichedMethodTaintGraphEntries::remove);

		// Invert call index to determine calling methods
		Map<String, Set<String>> callingMethodsMap = extractMethodsMapFromCallIndex(inverseMethodCallIndex);

		// Call index used to determine influenced by and influencing methods.
		calledMethodsMap = extractMethodsMapFromCallIndex(methodCallIndex);

		// First closure with no exclusion: all transitive callers and recorded dependents of
		// deleted or new graphs. It is sorted so the input order to the topological sort does not
		// depend on hash iteration.
		List<String> changedMethods = CollectionUtils.sort(buildCallingGraphIdentifierClosure(
				enrichedMethodTaintGraphEntries, CollectionUtils.unionSet(deletedGraphIds, newTaintGraphIds),
				t -> true, callingMethodsMap));
		// Do not include graphs if they will be removed.
		changedMethods.removeAll(deletedGraphIds);

		// Returns a topological order plus the set of methods dropped to break recursive call
		// cycles; callers and callees come from the two call maps.
		Pair<List<String>, Set<String>> topSorted = CollectionUtils.topSortRemoveCycles(changedMethods,
				callingMethodsMap::get, calledMethodsMap::get);

		Set<String> cycleBreakingMethods = topSorted.getSecond();
		// Recomputes the closure, this time refusing to pass through cycle-breaking methods. For
		// example, if A changed, B calls A and C calls only B, and B breaks a cycle, then neither
		// B nor C is reached from A.
		Set<String> changedMethodsWithoutCycleInfluences = buildCallingGraphIdentifierClosure(
				enrichedMethodTaintGraphEntries,
				CollectionUtils.unionSet(deletedGraphIds, newTaintGraphIds),
				((Predicate<String>) cycleBreakingMethods::contains).negate(),
				callingMethodsMap);
		// Only compute graphs for which an updated version with the same
		// provider key exists
		changedMethodsWithoutCycleInfluences.retainAll(allTaintGraphIds);
		// Keeps the topological order of the sort, restricted to the cycle-free closure.
		List<String> workList = CollectionUtils.filter(topSorted.getFirst(), changedMethodsWithoutCycleInfluences::contains);
		// Worklist ids are marked as removed up front; recomputed graphs are written again through
		// `taintGraphsToUpdate`.
		removedMethodIdentifiers.addAll(workList);
		removedMethodIdentifiers.addAll(deletedGraphIds);

		logWorklistSummary(allTaintGraphIds.size(), newTaintGraphIds.size(),
				deletedGraphIds.size(), cycleBreakingMethods, workList.size());
		return workList;
	}

	private void logWorklistSummary(int totalKnownTaintGraphs,
			int newTaintGraphs, int deletedGraphs, Set<String> cycleBreakingMethods, int workListSize) {
		getLogger().info("TaintGraphIndex Summary:" + "\n"
				+ totalKnownTaintGraphs + " taint graphs in total\n"
				+ deletedGraphs + " deleted graphs\n"
				+ newTaintGraphs + " new graphs\n"
				+ workListSize + " graphs must be recomputed for commit");
		// Cycle details are logged only when at least one method was dropped to break a cycle.
		if (!cycleBreakingMethods.isEmpty()) {
			getLogger().warn("Found recursive cycles. Ignoring " + cycleBreakingMethods.size() + " methods to break the cycle.");
			String methodNames = StringUtils.concat(cycleBreakingMethods, "\n");
			getLogger().info("Ignored methods in cycles:\n" + methodNames + "\n");
		}
	}

	/**
	 * Turns index entries into a map from method id to a set of ids. Duplicate values collapse,
	 * and a repeated key would replace the earlier set.
	 */
	private static Map<String, Set<String>> extractMethodsMapFromCallIndex(MethodCallIndex callIndex)
			throws StorageException {
		Map<String, Set<String>> methodsMap = new HashMap<>();
		for (Pair<String, ArrayList<String>> entry : callIndex.getAllEntries()) {
			methodsMap.put(entry.getFirst(), new HashSet<>(entry.getSecond()));
		}
		return methodsMap;
	}

	private void performTaintAnalysis(List<String> workList,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, Map<String, MethodTaintGraph> methodTaintGraphEntries) {
		int workListSize = workList.size();

		startMonitor("taintAnalysisLoop");
		// The analyzer gets `calledMethodsMap`, which is set by `generateWorkList`, so this must
		// run after it.
		MethodTaintGraphAnalyzer graphAnalyzer = new MethodTaintGraphAnalyzer(calledMethodsMap, getLogger(), commit,
				options, maxPathsBetweenStatements);
		List<String> uniformPathsForSinkLocations = new ArrayList<>();
		int i = 0;
		// The index advances only after both the analysis and the index bookkeeping succeed.
		// Errors caught below are rethrown, so the loop never retries an item.
		while (i < workListSize) {
			String currentMethodId = workList.get(i);

			// The property is read on every iteration, so the progress log follows the current
			// system property value.
			if (Boolean.getBoolean(REMAINING_QUEUE_SIZE_LOG_CONFIG_OPTION)) {
				getLogger().info("TaintAnalysis WorkQueue remaining: " + (workListSize - i) + " of " + workListSize
						+ " Current: " + currentMethodId);
			}

			// Every worklist id was kept only if it is in the raw graph map, so this lookup finds
			// an entry.
			MethodTaintGraph currentEntry = methodTaintGraphEntries.get(currentMethodId);

			try {
				analyzeMethodTaintGraph(currentEntry, enrichedMethodTaintGraphs, graphAnalyzer);
				updateEnrichedTaintGraphIndex(enrichedMethodTaintGraphs, uniformPathsForSinkLocations, currentEntry);
				i++;
			} catch (OutOfMemoryError e) {
				// The monitor started above stays running here; `logPerformance` stops it in the
				// finally block of `process`.
				getLogger().error("Memory error while processing graph " + currentEntry.getMethodIdentifier(), e);
				// Re-throw the error after logging it.
				throw e;
			} catch (StackOverflowError e) {
				getLogger().error("StackOverflowError while processing graph " + currentEntry.getMethodIdentifier(), e);
				// Re-throw the error after logging it.
				throw e;
			}
		}
		stopMonitor("taintAnalysisLoop");
	}

	private void analyzeMethodTaintGraph(final MethodTaintGraph methodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, MethodTaintGraphAnalyzer graphAnalyzer) {

		String methodId = methodTaintGraph.getMethodIdentifier();
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("TaintAnalysis: processing " + methodId);
		}

		// The analyzer receives the shared working map of enriched graphs, which includes results
		// of earlier worklist items.
		graphAnalyzer.processMethodTaintGraph(methodTaintGraph, enrichedMethodTaintGraphs);
		// Records the methods this one calls as influencing it.
		// `buildCallingGraphIdentifierClosure` intersects these on a later commit to find
		// dependents of changed methods.
		if (enrichedMethodTaintGraphs.containsKey(methodId)) {
			// Keep information about influenced-by methods updated. But don't
			// create an entry in the enriched graphs for new methods in the call
			// index.
			enrichedMethodTaintGraphs.get(methodId).addInfluencingMethodIdentifiers(
					calledMethodsMap.getOrDefault(methodId, CollectionUtils.emptySet()));
		}
	}

	private void updateEnrichedTaintGraphIndex(Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			List<String> uniformPathsForSinkLocations, MethodTaintGraph currentEntry) {
		// A method that has an enriched graph after analysis is stored and its sink paths are
		// collected. Otherwise its id is listed for removal; re-adding an id already present has
		// no effect on the set.
		if (enrichedMethodTaintGraphs.containsKey(currentEntry.getMethodIdentifier())) {
			MethodTaintGraphWithPaths enrichedMethodTaintGraph = enrichedMethodTaintGraphs
					.get(currentEntry.getMethodIdentifier());
			taintGraphsToUpdate.put(currentEntry.getMethodIdentifier(), enrichedMethodTaintGraph);
			uniformPathsForSinkLocations.addAll(enrichedMethodTaintGraph.getUniformPathsOfSinks());
		} else {
			removedMethodIdentifiers.add(currentEntry.getMethodIdentifier());
		}
	}

	/**
	 * Returns a fresh map of the enriched entries whose ids are not in the given set; the input
	 * map is not changed.
	 */
	private static Map<String, MethodTaintGraphWithPaths> getOldGraphsForUnchangedGraphIds(
			Set<String> potentiallyChangedGraphIds, Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries) {
		return enrichedMethodTaintGraphEntries.entrySet().stream()
				.filter(entry -> !potentiallyChangedGraphIds.contains(entry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	private ListMap<String, IndexFinding> createFindings(Collection<String> potentiallyChangedGraphIds)
			throws StorageException, SolmeRioException, AssertionError {
		Map<ETaintSinkType, Set<String>> sanitizersBySinkType = readSanitizerPatterns(sanitizerPatterns);

		// Changed method ids are reduced to distinct uniform paths, so a file with several changed
		// methods is handled once.
		List<String> uniformPathsOfPotentiallyChangedGraphs = potentiallyChangedGraphIds.stream()
				.map(TaintAnalysisUtils::getUniformPathFromMethodIdentifier).distinct()
				.collect(Collectors.toList());

		ListMap<String, IndexFinding> findings = new ListMap<>();

		Map<String, TokenElementInfo> scope = new HashMap<>();

		// Pairs each uniform path with the value the content index returns for it; null values are
		// handled below as missing token elements.
		PairList<String, TokenElementInfo> uniformPathsAndTokenElements = PairList.zip(
				uniformPathsOfPotentiallyChangedGraphs, contentIndex.getValues(uniformPathsOfPotentiallyChangedGraphs));

		for (Pair<String, TokenElementInfo> pathAndElement : uniformPathsAndTokenElements) {
			TokenElementInfo tokenElement = pathAndElement.getSecond();
			if (tokenElement != null) {
				// Keyed by the token element's own uniform path; `createFinding` later checks it
				// against the source location.
				scope.put(tokenElement.getUniformPath(), tokenElement);
			} else {
				// Finds some graph id that maps to the missing path, only to make the error
				// message traceable.
				Optional<String> originGraphId = potentiallyChangedGraphIds.stream()
						.filter(graphId -> TaintAnalysisUtils.getUniformPathFromMethodIdentifier(graphId)
								.equals(pathAndElement.getFirst()))
						.findAny();
				getLogger().error("Did not find TokenElementInfo for uniform path: " + pathAndElement.getFirst()
						+ " derived from graphID " + originGraphId);
			}
		}

		for (String potentiallyChangedUniformPath : uniformPathsOfPotentiallyChangedGraphs) {
			findings.addAll(createFindingsForGraphs(sanitizersBySinkType, scope, potentiallyChangedUniformPath));
		}
		return findings;
	}

	private ListMap<String, IndexFinding> createFindingsForGraphs(
			Map<ETaintSinkType, Set<String>> sanitizersBySinkType, Map<String, TokenElementInfo> scope,
			String potentiallyChangedUniformPath) throws StorageException, AssertionError {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Registers the path with an empty list so the path is present in the result even when it
		// yields no findings.
		findings.addAll(potentiallyChangedUniformPath, new ArrayList<>());
		for (MethodTaintGraphWithPaths enrichedGraph : enrichedTaintGraphIndex
				.getMethodTaintGraphs(potentiallyChangedUniformPath).values()) {
			for (Map.Entry<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPathsEntry :
					enrichedGraph.getTaintPaths().entrySet()) {

				// Sanitizer filtering runs before location filtering, because location filtering
				// could drop call return-value nodes that the sanitizer check inspects.
				List<List<TaintGraphReferenceBase>> filteredPaths = filterUnsanitizedPaths(
						taintPathsEntry.getValue(), sanitizersBySinkType);
				filteredPaths = filterNodesWithoutLocations(filteredPaths);

				TaintGraphSource source = taintPathsEntry.getKey().getFirst();

				// Findings are keyed by the source's uniform path, which can differ from the path
				// being processed; `createFinding` then rejects the finding if the scope lacks
				// that path.
				String uniformPath = source.getLocation().getUniformPath();
				Optional<IndexFinding> finding = createFinding(source, taintPathsEntry.getKey().getSecond(),
						scope.get(uniformPath), filteredPaths);
				if (finding.isPresent()) {
					findings.add(uniformPath, finding.get());
				}
			}
		}
		return findings;
	}

	/** Filters all nodes from paths that have no location */
	private static List<List<TaintGraphReferenceBase>> filterNodesWithoutLocations(
			List<List<TaintGraphReferenceBase>> paths) {
		List<List<TaintGraphReferenceBase>> newPaths = new ArrayList<>();

		for (List<TaintGraphReferenceBase> path : paths) {
			// A path whose nodes all lack locations becomes an empty list but is still kept.
			newPaths.add(path.stream().filter(node -> node.getLocation() != null).collect(Collectors.toList()));
		}

		return newPaths;
	}

	/** Reads in patterns from the String list which came from the config */
	private Map<ETaintSinkType, Set<String>> readSanitizerPatterns(ArrayList<String> sanitizerPatterns) {
		// Every sink type gets a set, possibly empty, so later lookups by sink type never miss.
		Map<String, ETaintSinkType> nameToSinkType = new HashMap<>();
		Map<ETaintSinkType, Set<String>> patternMap = new HashMap<>();

		for (ETaintSinkType type : ETaintSinkType.values()) {
			patternMap.put(type, new HashSet<>());
			nameToSinkType.put(type.name(), type);
		}

		for (String pattern : sanitizerPatterns) {
			// Example: "TYPE:escapeHtml" adds "escapehtml" to the set of sink type TYPE only,
			// while "escapeHtml" without a colon adds it to every sink type. Names are lowercased
			// for case-insensitive matching.
			String methodName = StringUtils.getLastPart(pattern, ":").trim();
			int colonIndex = pattern.indexOf(":");

			if (colonIndex == -1) {
				for (ETaintSinkType type : ETaintSinkType.values()) {
					patternMap.get(type).add(methodName.toLowerCase());
				}
				continue;
			}
			// The type prefix is not trimmed or lowercased and must exactly match an enum constant
			// name.
			String typeName = pattern.substring(0, colonIndex);
			if (nameToSinkType.containsKey(typeName)) {
				patternMap.get(nameToSinkType.get(typeName)).add(methodName.toLowerCase());
				continue;
			}
			// A pattern with an unknown type prefix is ignored after this warning.
			getLogger().warn("Unknown Sink type name in sanitizer pattern: " + typeName);
		}
		return patternMap;
	}

	/** Filters out all paths which contain one of the sanitizer methods */
	private static List<List<TaintGraphReferenceBase>> filterUnsanitizedPaths(
			Set<List<TaintGraphReferenceBase>> taintPaths, Map<ETaintSinkType, Set<String>> sanitizersBySinkType) {
		// A null set of paths yields no paths, so `createFinding` returns no finding.
		if (taintPaths == null) {
			return Collections.emptyList();
		}

		List<List<TaintGraphReferenceBase>> filteredPaths = new ArrayList<>();

		for (List<TaintGraphReferenceBase> path : taintPaths) {
			// Each path must end in a sink, whose type selects the sanitizer set that applies.
			CCSMAssert.isInstanceOf(path.get(path.size() - 1), TaintGraphSink.class);

			TaintGraphSink sink = (TaintGraphSink) path.get(path.size() - 1);
			Set<String> sanitizers = sanitizersBySinkType.get(sink.getSinkType());

			boolean skipPath = false;

			for (TaintGraphReferenceBase pathNode : path) {
				// Only call return values are checked against sanitizers, by lowercased method
				// name alone. One matching call anywhere on the path discards the whole path.
				if (pathNode instanceof MethodCallReturnValueReference) {
					MethodCallReturnValueReference methodCallReturnValueReference = (MethodCallReturnValueReference) pathNode;
					if (isSanitizerCall(methodCallReturnValueReference.getMethodCallReference(), sanitizers)) {
						skipPath = true;
						break;
					}
				}
			}
			if (!skipPath) {
				filteredPaths.add(path);
			}
		}

		// Paths come from a set, so sorting by string form gives a stable order for the merged
		// statement path.
		Collections.sort(filteredPaths, (pathA,
				pathB) -> pathA.toString().compareTo(pathB.toString()));
		return filteredPaths;
	}

	private static boolean isSanitizerCall(MethodCallReference callReference, Set<String> sanitizers) {
		return sanitizers.contains(callReference.getMethodName().toLowerCase());
	}

	/**
	 * Extracts the methods identifiers from the commit methods index which
	 * belong to the commit.
	 */
	private static Set<String> getGraphsIdsFromCommit(
			Map<String, MethodTaintGraph> methodTaintGraphIndexEntries, CommitDescriptor commit) {

		HashSet<String> commitEntryKeys = new HashSet<>();

		// If a method taint graph has the timestamp of the commit, it is in
		// it.
		for (Map.Entry<String, MethodTaintGraph> entry : methodTaintGraphIndexEntries.entrySet()) {
			// Exact timestamp equality; graphs from earlier commits are not counted as new.
			if (entry.getValue().getTimestamp() == commit.getTimestamp()) {
				commitEntryKeys.add(entry.getKey());
			}
		}
		return commitEntryKeys;
	}

	/**
	 * Given set of methods we know have changed, this returns the set of all
	 * methods influenced by this changes (including the changed methods
	 * themselves).
	 */
	private static Set<String> buildCallingGraphIdentifierClosure(
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries,
			Collection<String> changedMethods, Predicate<String> includeGraph, Map<String, Set<String>> callingMethodsMap) {
		// Compute closure on the inverted call index.
		Set<String> callingGraphIdentifiers = new HashSet<>(changedMethods);

		// Determine and add methods that were influenced by changed methods in
		// the past.
		callingGraphIdentifiers.addAll(enrichedMethodTaintGraphEntries
				.entrySet().stream()
				.filter(entry -> includeGraph.test(entry.getKey())
						&& !CollectionUtils.intersectionSet(
						entry.getValue().getInfluencingMethodIdentifiers(),
						changedMethods).isEmpty())
				.map(Map.Entry::getKey).collect(Collectors.toSet()));

		// Breadth-first walk over callers. Example: seeds {A}, callers A→{B}, B→{C, A} give {A, B,
		// C}; A is not queued again because it is already in the set.
		Queue<String> worklist = new ArrayDeque<>();
		worklist.addAll(callingGraphIdentifiers);

		while (!worklist.isEmpty()) {
			Set<String> callingMethods = callingMethodsMap.getOrDefault(worklist.remove(), Collections.emptySet());
			for (String callingMethod : callingMethods) {

				// prevent infinite recursion for repositories with recursive
				// methods
				if (!callingGraphIdentifiers.contains(callingMethod) && includeGraph.test(callingMethod)) {
					callingGraphIdentifiers.add(callingMethod);
					worklist.add(callingMethod);
				}
			}
		}
		return callingGraphIdentifiers;
	}

	/** Create a single finding with source details */
	private Optional<IndexFinding> createFinding(TaintGraphSource source, TaintGraphSink sink,
			TokenElementInfo sourceTokenElement, List<List<TaintGraphReferenceBase>> filteredPaths) {
		// An empty list means every path for this source and sink was sanitized.
		if (filteredPaths.isEmpty()) {
			// No findings if there are no paths
			return Optional.empty();
		}

		if (sourceTokenElement == null) {
			getLogger().error("Did not find an ITokenResource in scope for uniform path " + sink.getLocation().getUniformPath() +
					". Ignoring taint finding for source " + source + ".");
			return Optional.empty();
		}

		// The finding is anchored at the source location, so the token element must belong to the
		// same uniform path.
		if (!sourceTokenElement.getUniformPath().equals(source.getLocation().getUniformPath())) {
			getLogger().error("ITokenResource " + sourceTokenElement.getUniformPath() +
					" for source did not match the uniform path of the source " + source.getLocation().getUniformPath()
					+ " Ignoring taint finding for source.");
			return Optional.empty();
		}

		String message = sink.getFindingMessage(source);

		// The finding group is chosen by sink type, and the finding is placed at the source
		// location.
		IndexFinding finding = new IndexFinding(TaintAnalysisConfiguration.getFindingGroupName(sink.getSinkType()),
				"Dataflow", message, source.getLocation());

		// Merge statement path
		finding.setStatementPath(mergeStatementPaths(filteredPaths));

		// Add rule name
		finding.setProperty("Rule name", sink.getSinkType().toString());
		return Optional.of(finding);
	}

	/** Creates merged statement paths */
	private static List<StatementPathElement> mergeStatementPaths(List<List<TaintGraphReferenceBase>> filteredPaths) {
		// Merges all paths into one graph. Each distinct reference becomes one element, and
		// predecessors are recorded by element index. Example: paths [S, X, K] and [S, Y, K] give
		// S=0, X=1, K=2, Y=3, with K having predecessors 1 and 3.
		List<StatementPathElement> statementPath = new ArrayList<>();

		Map<TaintGraphReferenceBase, Integer> refMap = new HashMap<>();
		for (List<TaintGraphReferenceBase> path : filteredPaths) {
			for (int i = 0; i < path.size(); i++) {
				TaintGraphReferenceBase reference = path.get(i);
				StatementPathElement pathElement;

				if (refMap.containsKey(reference)) {
					pathElement = statementPath.get(refMap.get(reference));
				} else {
					pathElement = new StatementPathElement(new HashSet<>(), reference.getLocation(),
							reference.toFindingDescription());
					statementPath.add(pathElement);
					refMap.put(reference, statementPath.size() - 1);
				}

				if (i > 0) {
					// The previous node was handled in the prior iteration, so its index is
					// already in the map.
					pathElement.addPredecessorPathElement(refMap.get(path.get(i - 1)));
				}
			}
		}

		return statementPath;
	}
}
