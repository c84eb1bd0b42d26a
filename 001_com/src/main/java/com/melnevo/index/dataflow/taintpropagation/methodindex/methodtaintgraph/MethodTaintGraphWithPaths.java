package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A {@link MethodTaintGraph} enriched by the global taint analysis: holds the complete influence
 * paths between pairs of references (each path starts with the first and ends with the second
 * reference of its pair), and the methods whose graphs influenced it.
 */
public class MethodTaintGraphWithPaths extends MethodTaintGraph {

	private static final long serialVersionUID = 1L;

	/** Maps pairs of (start, end) reference to the paths between them. */
	private final HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths = new HashMap<>();

	/** Identifiers of the methods whose taint graphs were used to compute this graph. */
	private final HashSet<String> influencingMethodIdentifiers = new HashSet<>();

	public MethodTaintGraphWithPaths(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph,
			Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths,
			long timestamp) {
		super(methodIdentifier, influenceGraph, timestamp);
		// Copied into the collection types the index's serializer is set up for.
		paths.forEach((fromTo, pathsBetween) -> {
			Set<List<TaintGraphReferenceBase>> copiedPaths = new HashSet<>();
			pathsBetween.forEach(path -> copiedPaths.add(new ArrayList<>(path)));
			this.paths.put(new Pair<>(fromTo), copiedPaths);
		});
	}

	/**
	 * Returns the paths from sources to sinks found in this method, including those leading
	 * through called methods.
	 */
	public Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> getTaintPaths() {
		Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths = new HashMap<>();
		paths.forEach((fromTo, pathsBetween) -> {
			// Only paths from a source to a sink count. Paths starting at a parameter or field are
			// left out.
			if (fromTo.getFirst().getType() == EReferenceType.SOURCE
					&& fromTo.getSecond().getType() == EReferenceType.SINK) {
				// The path sets are the ones held by this graph, not copies.
				taintPaths.put(new Pair<>((TaintGraphSource) fromTo.getFirst(), (TaintGraphSink) fromTo.getSecond()),
						pathsBetween);
			}
		});
		return taintPaths;
	}

	/** Returns the uniform paths of the sinks reached by the taint paths of this method. */
	public Set<String> getUniformPathsOfSinks() {
		Set<String> uniformPaths = new HashSet<>();
		for (Pair<TaintGraphSource, TaintGraphSink> sourceAndSink : getTaintPaths().keySet()) {
			// Sinks without a location add no uniform path.
			if (sourceAndSink.getSecond().getLocation() != null) {
				uniformPaths.add(sourceAndSink.getSecond().getLocation().getUniformPath());
			}
		}
		return uniformPaths;
	}

	/**
	 * Returns the paths from the reference of this method receiving the given call input to the
	 * sinks of this method (and of the methods it calls).
	 */
	public Set<List<TaintGraphReferenceBase>> getSinkPathsDirectlyInfluencedBy(
			MethodCallInputValueReference callInput) {
		Set<List<TaintGraphReferenceBase>> sinkPaths = new HashSet<>();
		paths.forEach((fromTo, pathsBetween) -> {
			// The start reference is matched as in MethodTaintGraph#receivesCallInput: the
			// parameter of the same name or index, or the same field.
			if (fromTo.getSecond().getType() == EReferenceType.SINK && receivesCallInput(fromTo.getFirst(), callInput)) {
				sinkPaths.addAll(pathsBetween);
			}
		});
		return sinkPaths;
	}

	/**
	 * Returns the out reference of this method that yields the given value returned from a call
	 * to it, see {@link #getDirectReturnValueInfluences(MethodCallReturnValueReference)}.
	 */
	public Optional<TaintGraphReferenceBase> getLocalReferenceToCallReturnValue(
			MethodCallReturnValueReference returnValue) {
		// Exposes the protected lookup. The first match in the natural order of the keys wins.
		return findLocalReferenceToCallReturnValue(returnValue);
	}

	/** Returns the paths from the first to the second reference (empty if there are none). */
	public Collection<List<TaintGraphReferenceBase>> getPathsFromTo(TaintGraphReferenceBase from,
			TaintGraphReferenceBase to) {
		// Looked up by a new pair, so this relies on the pair's equality. The empty result is
		// immutable.
		return paths.getOrDefault(new Pair<>(from, to), Collections.emptySet());
	}

	/** Adds identifiers of methods whose taint graphs were used to compute this graph. */
	public void addInfluencingMethodIdentifiers(Collection<String> methodIdentifiers) {
		influencingMethodIdentifiers.addAll(methodIdentifiers);
	}

	/** Returns the identifiers of the methods whose taint graphs were used to compute this graph. */
	public Set<String> getInfluencingMethodIdentifiers() {
		// The live set is returned, so changes to it change this graph.
		return influencingMethodIdentifiers;
	}
}
