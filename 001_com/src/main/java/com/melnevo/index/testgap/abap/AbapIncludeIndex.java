package com.melnevo.index.testgap.abap;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index mapping ABAP elements (programs, includes, function groups, etc.) to other ABAP content
 * definitions that they may load into the parsing scope.
 * 
 * We store this as both, incoming and outgoing includes per element, in order to be able to quickly find all inbound
 * transitive includes of a given element.
 */
@Index(name = AbapIncludeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapIncludeIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "abap-includes";

	/** Key prefix for inbound includes. */
	public static final String DIRECTION_INBOUND = "i";

	/** Key prefix for outbound includes. */
	public static final String DIRECTION_OUTBOUND = "o";

	/** {@inheritDoc} */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes information on which includes (i.e. inbound and oubound edges in the include graph) a certain element has.
	 * 
	 * @param sourceUniformPath
	 *            uniform path of the source element of the edges to remove
	 */
	public void removeIncludes(String sourceUniformPath) throws StorageException {
		// Each element that includes this one lists it among its outbound targets, so it is
		// dropped from those sets before its own keys go; once its inbound key is removed, that
		// reverse lookup is no longer possible.
		for (String removed : getInbound(sourceUniformPath)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, removed), sourceUniformPath);
		}
		for (String removed : getOutbound(sourceUniformPath)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), sourceUniformPath);
		}

		// Both keys are removed only after the neighbours have been updated, because the loops
		// above read them.
		removeValue(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, sourceUniformPath));
		removeValue(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, sourceUniformPath));
	}

	/**
	 * Stores which includes an element defines. Replaces old outbound edges, and adapts also the inbound edges in other
	 * elements.
	 * 
	 * @param source
	 *            uniform path of edge's source
	 * @param targets
	 *            collection of uniform paths of edges' targets
	 */
	public void storeIncludes(String source, Set<String> targets) throws StorageException {
		// The old set is read before the new one is written, so the two differences below are
		// computed against the previous targets; an empty target set removes the key instead of
		// storing an empty set.
		Set<String> oldTargets = replace(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, source), targets);

		// Only the changed edges touch inbound sets: with old {A, B} and new {B, C}, A loses the
		// source and C gains it, while B is left unchanged.
		for (String removed : CollectionUtils.differenceSet(oldTargets, targets)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), source);
		}
		for (String added : CollectionUtils.differenceSet(targets, oldTargets)) {
			addToValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, added), source);
		}
	}

	/**
	 * @return Uniform paths of all transitive inbound elements (i.e. elements that include the given element, directly or
	 *         indirectly)
	 */
	public Set<String> getInboundTransitive(String uniformPath) throws StorageException {
		// The start element is not part of the result unless it lies on a cycle and is reached
		// again.
		return getTransitive(uniformPath, path -> getInbound(path));
	}

	/** Same as {@link #getInboundTransitive(String)}, but transitively adds outbound elements. */
	public Set<String> getOutboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, path -> getOutbound(path));
	}

	/** Implements transitive retrieval using a direction-specific getter method. */
	private static Set<String> getTransitive(String uniformPath,
			CollectionUtils.FunctionWithException<String, Set<String>, StorageException> getter)
			throws StorageException {
		// Marking elements in seen lets the traversal end on cyclic include graphs; an element may
		// still be pushed twice before it is popped, which costs only one extra lookup.
		Set<String> seen = new HashSet<>();
		Set<String> result = new HashSet<>();
		Stack<String> workList = new Stack<>();
		workList.push(uniformPath);

		while (!workList.isEmpty()) {
			String currentPath = workList.pop();
			seen.add(currentPath);
			Set<String> includers = getter.apply(currentPath);
			result.addAll(includers);
			// Only neighbours not yet expanded are pushed, so every element is expanded a bounded
			// number of times.
			workList.addAll(CollectionUtils.differenceSet(includers, seen));
		}

		return result;
	}

	/**
	 * @param file
	 *            uniform path of source element of edge
	 * @return all uniform paths of edges from the given source element
	 */
	private Set<String> getOutbound(String file) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, file));
	}

	/**
	 * @param file
	 *            uniform path of target element of edge
	 * @return all uniform paths of edges that end at the given target element
	 */
	private Set<String> getInbound(String file) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, file));
	}

	/**
	 * Adds the value to the set stored for the given key, even if the set does not exist yet.
	 */
	private void addToValueSet(String key, String value) throws StorageException {
		// A missing key starts as an empty set, so the first edge creates the entry.
		HashSet<String> set = getNullSafe(key);
		set.add(value);
		setValue(key, set);
	}

	/**
	 * Same as {@link #addToValueSet(String, String)}, but removes values. Removes the key if its set becomes empty.
	 */
	private void removeFromValueSet(String key, String value) throws StorageException {
		HashSet<String> values = getValue(key);
		// With no stored set there is nothing to remove, and no key is created.
		if (values == null) {
			return;
		}

		values.remove(value);
		// Empty sets are never kept, so a missing key and an empty set mean the same thing to
		// readers.
		if (values.isEmpty()) {
			removeValue(key);
		} else {
			setValue(key, values);
		}
	}

	/**
	 * Replaces the set of outgoing edges for the given source vertex.
	 * 
	 * @return the elements that were targets of previous edges from the source vertex.
	 */
	private Set<String> replace(String key, Set<String> values) throws StorageException {
		HashSet<String> oldValues = getNullSafe(key);
		if (values.isEmpty()) {
			removeValue(key);
		} else {
			// A copy is stored so later changes to the caller's set do not reach the stored value.
			setValue(key, new HashSet<>(values));
		}
		return oldValues;
	}

	/** Same as {@link #getValue(String)}, but returns an empty set if none exist. */
	private HashSet<String> getNullSafe(String key) throws StorageException {
		// A stored null and a missing key both turn into a new, mutable empty set, which callers
		// may change without affecting the store.
		return Optional.ofNullable(getValue(key)).orElseGet(HashSet::new);
	}
}
