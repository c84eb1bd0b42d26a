package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference.EInputParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The taint graph of a single method: maps each out reference of the method (sinks, inputs of
 * method calls, the return value, fields and parameters written by the method) to the references
 * directly influencing it (sources, parameters, fields and values returned from method calls).
 * Local variables are not part of the graph; influences flowing through them are resolved to
 * their origins.
 */
public class MethodTaintGraph implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Reference types that are passed through when resolving influences, as long as the
	 * reference has influences of its own. Parameters without influences are the parameter values
	 * passed in and stay as influences; locals and return values without influences are untainted
	 * and are dropped.
	 */
	private static final EnumSet<EReferenceType> RESOLVED_TYPES = EnumSet.of(EReferenceType.LOCAL,
			EReferenceType.RETURN_VALUE, EReferenceType.PARAMETER);

	/** Identifier of the method, see {@link TaintAnalysisUtils#buildMethodIdentifier(String, String)}. */
	private final String methodIdentifier;

	/** Maps each reference to the references directly influencing it. */
	private final HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph;

	/** Timestamp of the commit in which the graph was computed. */
	private final long timestamp;

	protected MethodTaintGraph(String methodIdentifier, Map<TaintGraphReferenceBase, ? extends Set<TaintGraphReferenceBase>> influenceGraph,
			long timestamp) {
		this.methodIdentifier = methodIdentifier;
		this.timestamp = timestamp;
		this.influenceGraph = new HashMap<>();
		// Copied into hash sets, the only set type the index's serializer is set up for.
		influenceGraph.forEach((reference, influences) -> this.influenceGraph.put(reference, new HashSet<>(influences)));
	}

	/** Creates the graph of the given method from a map of references to their influences. */
	public static MethodTaintGraph fromMap(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph, long timestamp) {
		return new MethodTaintGraph(methodIdentifier, influenceGraph, timestamp);
	}

	/**
	 * Reduces the influence map collected during the analysis of a method to its taint graph. The
	 * keys are the sinks, the inputs of the given method calls, and the return value, fields and
	 * parameters of the final state that have influences; fields influencing a key that have
	 * influences of their own are added as keys as well. Influences flowing through local
	 * variables, return values and written parameters are resolved to their origins.
	 *
	 * @param influenceMap
	 *            maps each reference to the references directly influencing it
	 * @param finalReferences
	 *            the references of the state at the exit of the method, by variable name
	 * @param methodCallReferences
	 *            the method calls of the method
	 */
	public static Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> clearLocalReferences(
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap,
			Map<String, TaintGraphReferenceBase> finalReferences, Set<MethodCallReference> methodCallReferences) {
		// The graph is built from its out references: sinks, call inputs, and the written return
		// value, fields and parameters.
		Deque<TaintGraphReferenceBase> worklist = new ArrayDeque<>();
		for (TaintGraphReferenceBase reference : influenceMap.keySet()) {
			if (reference.getType() == EReferenceType.SINK) {
				worklist.add(reference);
			}
		}
		for (MethodCallReference call : methodCallReferences) {
			worklist.addAll(getCallInputs(call));
		}
		for (TaintGraphReferenceBase reference : finalReferences.values()) {
			// Final references of these types without an entry in the influence map are not
			// seeded.
			if (EnumSet.of(EReferenceType.RETURN_VALUE, EReferenceType.FIELD, EReferenceType.PARAMETER)
					.contains(reference.getType()) && influenceMap.containsKey(reference)) {
				worklist.add(reference);
			}
		}

		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> graph = new HashMap<>();
		while (!worklist.isEmpty()) {
			TaintGraphReferenceBase reference = worklist.poll();
			// Each reference is resolved once. This also ends the loop when fields influence each
			// other in a cycle.
			if (graph.containsKey(reference)) {
				continue;
			}
			Set<TaintGraphReferenceBase> influences = resolveInfluences(reference, influenceMap);
			graph.put(reference, influences);
			for (TaintGraphReferenceBase influence : influences) {
				// A field with influences of its own becomes a key, so its writers are traced too.
				// A field without influences stays a leaf for the value coming from outside.
				if (influence.getType() == EReferenceType.FIELD && influenceMap.containsKey(influence)) {
					worklist.add(influence);
				}
			}
		}
		return graph;
	}

	/** Returns all input values of the call, including the one of the called object. */
	private static Set<TaintGraphReferenceBase> getCallInputs(MethodCallReference call) {
		Set<TaintGraphReferenceBase> inputs = new HashSet<>(call.getAllInfluencingParameters());
		call.getFieldReferences().values().forEach(pair -> inputs.add(pair.getFirst()));
		// Only call inputs seed the graph, so references of any other type are removed.
		inputs.removeIf(input -> input.getType() != EReferenceType.METHOD_CALL_INPUT);
		return inputs;
	}

	/**
	 * Returns the influences of the reference, following the influences of locals, return values
	 * and written parameters until reaching references of other kinds.
	 */
	private static Set<TaintGraphReferenceBase> resolveInfluences(TaintGraphReferenceBase reference,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap) {
		// Example: a sink influenced by local l2, l2 by local l1 and parameter p, and l1 by source
		// s, resolves to {s, p} when p has no influences.
		Set<TaintGraphReferenceBase> resolved = new HashSet<>();
		Set<TaintGraphReferenceBase> visited = new HashSet<>();
		// The start is marked visited, so a cycle leading back to it never adds it as its own
		// influence.
		visited.add(reference);
		Deque<TaintGraphReferenceBase> worklist = new ArrayDeque<>(influenceMap.getOrDefault(reference, Set.of()));
		while (!worklist.isEmpty()) {
			TaintGraphReferenceBase influence = worklist.poll();
			// Skips references already seen, which stops cycles among locals.
			if (!visited.add(influence)) {
				continue;
			}
			// Any type outside RESOLVED_TYPES, e.g. a source, a field or a value returned from a
			// call, is kept as it is and not followed.
			if (!RESOLVED_TYPES.contains(influence.getType())) {
				resolved.add(influence);
			} else if (influenceMap.containsKey(influence)) {
				worklist.addAll(influenceMap.get(influence));
			} else if (influence.getType() == EReferenceType.PARAMETER) {
				resolved.add(influence);
			}
		}
		return resolved;
	}

	/** Returns the identifier of the method. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Returns the map from each reference to the references directly influencing it. */
	public Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceGraph() {
		return influenceGraph;
	}

	/** Returns the timestamp of the commit in which the graph was computed. */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns whether the other graph describes the same dataflow, i.e. belongs to the same method
	 * and has the same references and influences. The timestamp is not compared.
	 */
	public boolean containsSameDataflowAs(MethodTaintGraph other) {
		// Relies on equals and hashCode of the references and of their influence sets.
		return methodIdentifier.equals(other.methodIdentifier) && influenceGraph.equals(other.influenceGraph);
	}

	/**
	 * Returns the sinks of this method that are directly influenced by the reference of this
	 * method that receives the given input of a call to it.
	 */
	public Set<TaintGraphSink> getSinksDirectlyInfluencedBy(MethodCallInputValueReference callInput) {
		Set<TaintGraphSink> sinks = new HashSet<>();
		influenceGraph.forEach((reference, influences) -> {
			// Only sink keys count. A sink is found if any one of its direct influences receives
			// the input.
			if (reference.getType() == EReferenceType.SINK
					&& influences.stream().anyMatch(influence -> receivesCallInput(influence, callInput))) {
				// Every reference of type SINK is taken to be a TaintGraphSink.
				sinks.add((TaintGraphSink) reference);
			}
		});
		return sinks;
	}

	/**
	 * Returns whether the reference of this method receives the given input value of a call: the
	 * parameter of the same name (named inputs) or index (unnamed inputs), or the same field.
	 */
	protected static boolean receivesCallInput(TaintGraphReferenceBase reference,
			MethodCallInputValueReference callInput) {
		EInputParameterType inputType = callInput.getInputValueType();
		switch (reference.getType()) {
		case PARAMETER:
			if (inputType == EInputParameterType.NAMED) {
				// Named inputs match by parameter name, e.g. the id "me" of a called object
				// matches a parameter named me.
				return reference.getReferenceName().equals(callInput.getParameterId());
			}
			// Unnamed inputs carry the parameter index as text, so index 2 matches id "2".
			return inputType == EInputParameterType.UNNAMED && String
					.valueOf(((TaintGraphParameter) reference).getParameterIndex()).equals(callInput.getParameterId());
		case FIELD:
			return inputType == EInputParameterType.FIELD
					&& reference.getReferenceName().equals(callInput.getParameterId());
		default:
			return false;
		}
	}

	/**
	 * Returns the influences on the out reference of this method that yields the given value
	 * returned from a call to it. Empty if this method has no such out reference, e.g. because it
	 * does not change the corresponding parameter.
	 */
	public Optional<Set<TaintGraphReferenceBase>> getDirectReturnValueInfluences(
			MethodCallReturnValueReference returnValue) {
		// Empty when no key matches. Otherwise the found key's influence set is returned.
		return findLocalReferenceToCallReturnValue(returnValue).map(influenceGraph::get);
	}

	/**
	 * Returns the out reference of this method that yields the given value returned from a call
	 * to it: the return value for assignees and receiving parameters, the parameter of the same
	 * name or index for parameters and the same field for fields.
	 */
	protected Optional<TaintGraphReferenceBase> findLocalReferenceToCallReturnValue(
			MethodCallReturnValueReference returnValue) {
		// sorted, so the choice is deterministic if several references qualify
		for (TaintGraphReferenceBase reference : new TreeSet<>(influenceGraph.keySet())) {
			// The TreeSet needs comparable references. The first match in their natural order
			// wins.
			if (isLocalReferenceToCallReturnValue(reference, returnValue)) {
				return Optional.of(reference);
			}
		}
		return Optional.empty();
	}

	private static boolean isLocalReferenceToCallReturnValue(TaintGraphReferenceBase reference,
			MethodCallReturnValueReference returnValue) {
		switch (returnValue.getReturnValueType()) {
		// An assignee and a receiving parameter both take the callee's return value.
		case ASSIGNEE:
		case RECEIVING:
			return reference.getType() == EReferenceType.RETURN_VALUE;
		case IMPORTING:
		// These are matched by formal parameter name.
		case CHANGING:
		case NAMED:
			return reference.getType() == EReferenceType.PARAMETER
					&& reference.getReferenceName().equals(returnValue.getParameterId());
		case UNNAMED:
			return reference.getType() == EReferenceType.PARAMETER && String
					.valueOf(((TaintGraphParameter) reference).getParameterIndex()).equals(returnValue.getParameterId());
		case FIELD:
			return reference.getType() == EReferenceType.FIELD
					&& reference.getReferenceName().equals(returnValue.getParameterId());
		default:
			return false;
		}
	}
}
