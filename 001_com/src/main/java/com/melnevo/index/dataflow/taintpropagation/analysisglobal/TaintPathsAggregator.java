package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Takes a map of paths between pairs of nodes: {(from, to) -> paths between
 * them}.
 *
 * Then traverses paths and aggregates them to full paths starting at path
 * start nodes and ending at path end nodes:
 *
 * initialPaths: {(m1.output -> f1.assign) -> paths, (f1.assign -> f2.assign) ->
 * paths, (f3.assign -> f4.assign) -> paths) (f4.assign -> m2.output) ->
 * paths).
 *
 * aggregatedPaths: {(m1.output -> m2.output) -> paths, (f3.assign -> m2.output)
 * -> paths}.
 *
 * Used as a helper class in {@link TaintPathsMap}.
 */
/* package */ class TaintPathsAggregator {

	/**
	 * Set once any end node gets more than maxPathsBetweenStatements combined paths in one call;
	 * the owning map ORs it into its own flag.
	 */
	boolean reachedPathsThreshold = false;

	private HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> pathsFromToMap;

	private int maxPathsBetweenStatements;

	private Set<TaintGraphReferenceBase> pathEnds;

	/**
	 * Shared across all recursive calls of one aggregator, so a node's continuing paths are
	 * computed once. They were computed with the ignore set of the first visit, so a later visit
	 * may reuse a result that left out other nodes.
	 */
	private final HashMap<TaintGraphReferenceBase, TreeSet<List<TaintGraphReferenceBase>>> completePathCache = new HashMap<>();

	/** Constructor. */
	/* package */ TaintPathsAggregator(int maxPathsBetweenStatements,
			HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> pathsFromToMap,
			Set<TaintGraphReferenceBase> pathEnds) {
		this.pathsFromToMap = pathsFromToMap;
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
		this.pathEnds = pathEnds;
	}

	/**
	 * Aggregates all paths starting at a certain node and ending in a fitting
	 * node.
	 *
	 * @param ignoreNodes
	 *            useful for cyclic paths to avoid endless recursion.
	 */
	private TreeSet<List<TaintGraphReferenceBase>> getCompletePathsFromTo(TaintGraphReferenceBase pathStart,
			Set<TaintGraphReferenceBase> ignoreNodes) {
		TreeSet<List<TaintGraphReferenceBase>> completePaths = new TreeSet<>(CollectionUtils.getListComparator());

		TreeSet<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>> startKeys = new TreeSet<>(
				CollectionUtils.getPairComparator());
		// Keys are sorted so the traversal order, and with it which paths the threshold drops,
		// does not depend on hash order.
		startKeys.addAll(CollectionUtils.filterToSet(pathsFromToMap.keySet(),
				key -> key.getFirst().equals(pathStart)));

		// Counts are per call, keyed by the last node of each continuing path, so the limit
		// applies to paths into one end node from this start.
		CounterSet<TaintGraphReferenceBase> pathsPerEndCounter = new CounterSet<>();

		for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> startKey : startKeys) {
			// Skips edges back into nodes already on the current recursion chain; without this a
			// cycle would recurse forever.
			if (ignoreNodes.contains(startKey.getSecond())) {
				continue;
			}
			// add complete paths ending here
			completePaths.addAll(getDirectPathsToEndNodes(pathStart, startKey));

			// snd -> end paths
			TreeSet<List<TaintGraphReferenceBase>> continuingPaths = null;
			if (completePathCache.containsKey(startKey.getSecond())) {
				continuingPaths = completePathCache.get(startKey.getSecond());
			} else {
				// The current start joins the ignore set, so the recursion depth is at most the
				// number of distinct nodes.
				continuingPaths = getCompletePathsFromTo(startKey.getSecond(),
						CollectionUtils.unionSet(Collections.singleton(pathStart), ignoreNodes));
				// Cached before the caller's loop finishes, so an empty result found under a cycle
				// is stored and reused as well.
				completePathCache.put(startKey.getSecond(), continuingPaths);
			}

			// fst -> snd paths
			for (List<TaintGraphReferenceBase> continuingPath : continuingPaths) {
				completePaths.addAll(getCompletePaths(pathsPerEndCounter, startKey, continuingPath));
			}
		}
		return completePaths;
	}

	/**
	 * Returns the paths from {@code pathStart} over the stored paths of
	 * {@code pathKey} to its second node, if that node is one of
	 * {@link #pathEnds}; otherwise an empty list.
	 */
	private List<List<TaintGraphReferenceBase>> getDirectPathsToEndNodes(TaintGraphReferenceBase pathStart,
			Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathKey) {
		List<List<TaintGraphReferenceBase>> directPaths = new ArrayList<>();
		// Only end nodes give direct paths; edges into other nodes contribute only through
		// recursion.
		if (pathEnds.contains(pathKey.getSecond())) {
			for (List<TaintGraphReferenceBase> keyPath : pathsFromToMap.get(pathKey)) {
				directPaths.add(
						TaintPathsMap.createPath(pathStart, keyPath, Collections.singletonList(pathKey.getSecond())));
			}
		}
		return directPaths;
	}

	private Set<List<TaintGraphReferenceBase>> getCompletePaths(
			CounterSet<TaintGraphReferenceBase> pathsPerEndCounter,
			Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> startKey,
			List<TaintGraphReferenceBase> continuingPath) {
		TreeSet<List<TaintGraphReferenceBase>> completePaths = new TreeSet<>(CollectionUtils.getListComparator());
		for (List<TaintGraphReferenceBase> storedPath : this.pathsFromToMap.get(startKey)) {
			// Counted before the check, so the first maxPathsBetweenStatements combinations are
			// kept and each later one sets the flag and is dropped. With a limit of 2 and three
			// stored paths, two are kept.
			pathsPerEndCounter.inc(CollectionUtils.getLast(continuingPath));
			if (pathsPerEndCounter.getValue(CollectionUtils.getLast(continuingPath)) > maxPathsBetweenStatements) {
				reachedPathsThreshold = true;
				continue;
			}
			// Example: start a, stored path [x], continuing [b, y, e] gives [a, x, b, y, e].
			completePaths.add(TaintPathsMap.createPath(startKey.getFirst(), storedPath, continuingPath));
		}
		return completePaths;
	}

	/**
	 * Returns the 'complete' paths starting at {@code pathStart}, i.e. paths
	 * linking the start node with one of the fitting end nodes in
	 * {@link #pathEnds}.
	 *
	 * @return the complete paths starting at {@code pathStart}
	 */
	/* package */ TreeSet<List<TaintGraphReferenceBase>> getCompletePathsFromTo(TaintGraphReferenceBase pathStart) {
		// The top-level call starts with nothing ignored.
		return getCompletePathsFromTo(pathStart, Collections.emptySet());
	}

}
