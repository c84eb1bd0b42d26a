/*
 * Builds complete taint paths out of path segments stored per (from, to) node pair. Callers add
 * segments with addPath; finalizeAndGetCleanedUnmodifiableMap then finds start and end nodes,
 * stitches segments from each start with a TaintPathsAggregator and regroups the results by their
 * first and last node. The grouped map is cached, and its presence marks the object as finalized,
 * so any later addPath throws. One flag records whether the size cap dropped paths, either while
 * adding or while stitching.
 */
package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Contains paths between pairs of references.
 * 
 * Paths are added while building the map. Finalizing it yields a cleaned
 * unmodifiable map where all paths are complete.
 */
public class TaintPathsMap {

	/**
	 * Only ever switches from false to true, set by addPath when a pair's set is full and by
	 * finalization when an aggregator dropped paths.
	 */
	private boolean reachedPathsThreshold = false;

	/**
	 * Temporary map, does not contain complete paths. Use
	 * {@link #finalizeAndGetCleanedUnmodifiableMap()} to get the cleaned
	 * unmodifiable map.
	 */
	private final HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> pathsFromToMap = new HashMap<>();

	/**
	 * Caps the stored paths per key pair and is passed to each aggregator, which applies it to
	 * stitched paths per end node.
	 */
	private final int maxPathsBetweenStatements;

	/** Unmodifiable finalized copy. */
	private Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> cleanMapCache;

	public TaintPathsMap(int maxPathsBetweenStatements) {
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
	}

	/**
	 * Guarantees a set exists for the key so addPath can call get(key) without a null check.
	 */
	private void initializeIfAbsent(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey) {
		pathsFromToMap.putIfAbsent(new Pair<>(pathsKey), new HashSet<>());
	}

	public boolean containsKey(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey) {
		return pathsFromToMap.containsKey(pathsKey);
	}

	/** @return unmodifiable Map */
	public Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> finalizeAndGetCleanedUnmodifiableMap() {
		// A finalized map is never rebuilt, since addPath rejects all edits after this point.
		if (cleanMapCache != null) {
			return cleanMapCache;
		}

		// Example: keys (a,b), (b,c), (d,c) give firsts {a,b,d} and seconds {b,c}, so starts are
		// {a,d}, ends are {c}, and b counts as intermediate.
		Set<TaintGraphReferenceBase> keyFirsts = pathsFromToMap.keySet().stream().map(key -> key.getFirst())
				.collect(Collectors.toSet());
		Set<TaintGraphReferenceBase> keySeconds = pathsFromToMap.keySet().stream().map(key -> key.getSecond())
				.collect(Collectors.toSet());
		Set<TaintGraphReferenceBase> pathStarts = CollectionUtils.differenceSet(keyFirsts, keySeconds);
		// Nodes of type METHOD_CALL_INPUT can never end a complete path; if every node lies on a
		// cycle, starts are empty and the result is an empty map.
		Set<TaintGraphReferenceBase> pathEnds = CollectionUtils.differenceSet(keySeconds, keyFirsts).stream()
				.filter(reference -> reference.getType() != TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT)
				.collect(Collectors.toSet());
		Set<List<TaintGraphReferenceBase>> completePaths = new HashSet<>();

		for (TaintGraphReferenceBase pathStart : pathStarts) {
			// A fresh aggregator per start keeps its continuation cache and its per-end counter
			// from carrying over between starts.
			TaintPathsAggregator aggregator = new TaintPathsAggregator(maxPathsBetweenStatements, pathsFromToMap,
					pathEnds);
			completePaths.addAll(aggregator.getCompletePathsFromTo(pathStart));
			reachedPathsThreshold |= aggregator.reachedPathsThreshold;
		}

		Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> completePathsMap = new HashMap<>();
		// Each path is keyed by its own endpoints, e.g. [a, x, b, y, c] goes under (a, c); the
		// sets drop lists with equal contents.
		for (List<TaintGraphReferenceBase> completePath : completePaths) {
			completePathsMap.putIfAbsent(new Pair<>(completePath.get(0), CollectionUtils.getLast(completePath)),
					new HashSet<>());
			completePathsMap.get(new Pair<>(completePath.get(0), CollectionUtils.getLast(completePath)))
					.add(completePath);
		}

		cleanMapCache = Collections.unmodifiableMap(completePathsMap);
		return cleanMapCache;
	}

	void addPath(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> key, List<TaintGraphReferenceBase> path) {
		if (mapIsFinalized()) {
			throw new IllegalStateException("TaintPathsMap must not be edited after finalization.");
		}

		if (!path.isEmpty()) {
			// A stored path holds only the interior nodes between the key's endpoints, which
			// createPath adds back later; an empty path stands for a direct step.
			CCSMAssert.isTrue(!path.get(0).equals(key.getFirst()), "Illegal path layout.");
			CCSMAssert.isTrue(!CollectionUtils.getLast(path).equals(key.getSecond()), "Illegal path layout.");
		}

		initializeIfAbsent(key);

		// Once a pair's set holds more than the cap, further paths for that pair are dropped and
		// only the flag records the loss.
		if (pathsFromToMap.get(key).size() > maxPathsBetweenStatements) {
			reachedPathsThreshold = true;
			return;
		}
		pathsFromToMap.get(key).add(path);
	}

	void addPath(TaintGraphReferenceBase from, TaintGraphReferenceBase to, List<TaintGraphReferenceBase> path) {
		addPath(new Pair<>(from, to), path);
	}

	/**
	 * Creates a path starting with {@code node1}, followed by
	 * {@code tailNodes1} and {@code tailNodes2}, and returns the complete path.
	 */
	public static List<TaintGraphReferenceBase> createPath(TaintGraphReferenceBase node1,
			List<TaintGraphReferenceBase> tailNodes1, List<TaintGraphReferenceBase> tailNodes2) {
		// Always a new list, so the inputs are left as they are; e.g. node a, [x] and [b] give [a,
		// x, b].
		List<TaintGraphReferenceBase> extensibleSinkPath = new ArrayList<>();
		extensibleSinkPath.add(node1);
		extensibleSinkPath.addAll(tailNodes1);
		extensibleSinkPath.addAll(tailNodes2);
		return extensibleSinkPath;
	}

	/**
	 * Reports on the raw segment map, not the finalized one; on ties the first key met in hash
	 * order is kept, and path length counts interior nodes only.
	 */
	public void printStatistics(PrintStream out) {
		out.println("PathsFromTo statistics: ");
		if (pathsFromToMap.isEmpty()) {
			out.println("\tempty");
			return;
		}
		out.println("\t " + pathsFromToMap.size() + " key pairs");

		Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> keyForLongestPath = null;
		int longestPath = 0;
		Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> keyForLargestSet = null;
		int largestSetOfPathsForOneKeyPair = 0;

		for (Map.Entry<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> entry : pathsFromToMap
				.entrySet()) {
			Set<List<TaintGraphReferenceBase>> paths = entry.getValue();
			if (paths.size() > largestSetOfPathsForOneKeyPair) {
				largestSetOfPathsForOneKeyPair = paths.size();
				keyForLargestSet = entry.getKey();
			}

			for (List<TaintGraphReferenceBase> path : paths) {
				if (path.size() > longestPath) {
					longestPath = path.size();
					keyForLongestPath = entry.getKey();
				}
			}
		}

		out.println("\tLargest set of paths for one pair: " + largestSetOfPathsForOneKeyPair);
		out.println("\t\tfor pair: " + keyForLargestSet);
		out.println("\tLongest path: " + longestPath);
		out.println("\t\tfor pair: " + keyForLongestPath);
	}

	/**
	 * Scans every key of the raw segment map, so the cost grows with the number of pairs.
	 */
	public boolean containsPathsTo(TaintGraphReferenceBase reference) {
		return pathsFromToMap.keySet().stream().anyMatch(key -> key.getSecond().equals(reference));
	}

	/**
	 * Returns {to -> {from...}} for the final map using
	 * {@link #finalizeAndGetCleanedUnmodifiableMap()}.
	 */
	public HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceMap() {
		// Inverts the finalized keys, e.g. (a,c) and (d,c) give {c -> {a,d}}; calling this
		// finalizes the map, so addPath throws afterwards.
		HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<>();
		for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey : finalizeAndGetCleanedUnmodifiableMap()
				.keySet()) {
			influenceMap.putIfAbsent(pathsKey.getSecond(), new HashSet<>());
			influenceMap.get(pathsKey.getSecond()).add(pathsKey.getFirst());
		}
		return influenceMap;
	}

	/**
	 * When the threshold is reached, some paths will be missing.
	 */
	public boolean isPathsThresholdReached() {
		// Reflects drops from both addPath and finalization, so it is complete only after
		// finalizeAndGetCleanedUnmodifiableMap has run.
		return reachedPathsThreshold;
	}

	private boolean mapIsFinalized() {
		return cleanMapCache != null;
	}

}
