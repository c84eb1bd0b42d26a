/*
 * Keeps, for each reference, the set of references known to influence it, in one HashMap whose
 * sets only grow. A key can be present with an empty set, so presence and emptiness are tested
 * separately.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Maps each reference to the set of references influencing it */
class TaintInfluenceMap {
	
	private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> innerMap = new HashMap<>();
	
	boolean containsInfluenceOn(TaintGraphReferenceBase reference) {
		return innerMap.containsKey(reference);
	}
	
	/**
	 * Returns false for an unknown reference even when the given set is empty.
	 */
	boolean isInfluencedByAll(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> potentialInfluences) {
		if (containsInfluenceOn(reference)) {
			Set<TaintGraphReferenceBase> influences = getInfluencesOn(reference);
			return influences.containsAll(potentialInfluences);
		}
		return false;
	}
	
	Set<TaintGraphReferenceBase> getInfluencesOn(TaintGraphReferenceBase reference) {
		// Returns null when absent, otherwise the stored set itself, so callers adding to it
		// change the map.
		return innerMap.get(reference);
	}
	
	Set<TaintGraphReferenceBase> getInfluencesOrEmpty(TaintGraphReferenceBase currentReference) {
		return innerMap.getOrDefault(currentReference, Collections.emptySet());
	}

	void addInfluenceOn(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> newInfluences) {
		// The fresh set is put back, so every stored set is a mutable HashSet, even when
		// newInfluences is empty.
		Set<TaintGraphReferenceBase> influences = innerMap.getOrDefault(reference, new HashSet<>());
		influences.addAll(newInfluences);
		innerMap.put(reference, influences);
	}

	/**
	 * Reaches only one level: if A is influenced by B and B by C, the result for {A} is {A, B},
	 * without C.
	 */
	Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(Set<TaintGraphReferenceBase> references) {
		Set<TaintGraphReferenceBase> influences = new HashSet<>();
		for (TaintGraphReferenceBase reference : references) {
			influences.addAll(getInfluencesRecursiveOn(reference));
		}
		influences.addAll(references); // the result also contains the references themselves
		return influences;
	}

	Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(TaintGraphReferenceBase reference) {
		Set<TaintGraphReferenceBase> influences = new HashSet<>();
		influences.add(reference);
		influences.addAll(innerMap.getOrDefault(reference, Collections.emptySet()));
		return influences;
	}
	
	UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getUnmodifiableInnerMap() {
		// Read-only view used when building the exit result.
		return CollectionUtils.asUnmodifiable(innerMap);
	}
}
