package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Tracks all current references (==names of parameters/fields) in the current method/scope of the program node, associated with
 * their uniqueReference (==object). They can be a field, a parameter, or a local variable on stack. */
public class MethodTaintGraphGenerationAnalysisState {
	
    private Map<String, TaintGraphReferenceBase> currentReferences;
	private ControlFlowNode node;
	private final String methodIdentifier;
	
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	private MethodTaintGraphGenerationAnalysisState(Map<String, TaintGraphReferenceBase> currentReferences, ControlFlowNode node, String methodIdentifer) {
		this.currentReferences = currentReferences;
		this.node = node;
		this.methodIdentifier = methodIdentifer;
	}
	
	public MethodTaintGraphGenerationAnalysisState(ControlFlowNode node, String methodIdentifier) {
		this(new HashMap<>(), node, methodIdentifier);
	}
	
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other) {
		// Copies the map but not the references in it, so both states share the same reference
		// objects.
		return new MethodTaintGraphGenerationAnalysisState(new HashMap<>(other.currentReferences), other.node, other.methodIdentifier);
	}
	
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other, ControlFlowNode node) {
		MethodTaintGraphGenerationAnalysisState newState = cloneFrom(other);
		newState.node = node;
		return newState;
	}
	
	/** Joins the given states. The joined state takes the CFG node of the first state. Returns null for no states. */
	static MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states, TaintInfluenceMap influenceMap) {
		// Callers must handle null; the analysis's join checks for an empty list before calling
		// this.
		if (states.isEmpty()) {
			return null;
		}
		MethodTaintGraphGenerationAnalysisState joinedState = new MethodTaintGraphGenerationAnalysisState(states.get(0).node, states.get(0).methodIdentifier);
		for (MethodTaintGraphGenerationAnalysisState inState : states) {
			// Joining into a fresh empty state makes the first state's references get copied in
			// unchanged, and the remaining states are then merged against them.
			joinedState.addNewReferences(inState, influenceMap);
		}
		return joinedState;
	}
    
	/** Adds all references of the given state - if "influences of existing reference changed OR new change", then we want another analysis on the node's successors */
	public boolean addNewReferences(MethodTaintGraphGenerationAnalysisState inState, TaintInfluenceMap influenceMap) {
		boolean newInfo = false;
		for (Entry<String, TaintGraphReferenceBase> inStateReferenceEntry : inState.currentReferences.entrySet()) {
    		TaintGraphReferenceBase inStateCurrentReference = inStateReferenceEntry.getValue();
    		
    		// A name unknown to this state always counts as new information, which keeps the
    		// successors of the node on the worklist.
    		if (!this.containsReferenceFor(inStateReferenceEntry.getKey())) {
    			newInfo = true;
    			this.putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
    		} else {
    			newInfo |= joinReferencesWith(inStateReferenceEntry, inStateCurrentReference, influenceMap);
    		}
    	}
    	return newInfo;
	}
	
	/** Joins the inState's reference into the reference of this state with the same name. Returns true if this added new information. */
	private boolean joinReferencesWith(Entry<String, TaintGraphReferenceBase> inStateReferenceEntry,
									TaintGraphReferenceBase inStateCurrentReference, TaintInfluenceMap influenceMap) {
		boolean newInfoFromInState = false;
		TaintGraphReferenceBase currentReference = this.getReferenceFor(inStateReferenceEntry.getKey());
		// A reference without an entry in the influence map never marks new information; at most
		// it is recorded as an influence of the current reference.
		if (!influenceMap.containsInfluenceOn(inStateCurrentReference)) {
			// the inState's reference has no influences. Just keep the current one
			if (influenceMap.containsInfluenceOn(currentReference)) {
				// record the inState's reference as an influence of the current one
				influenceMap.getInfluencesOn(currentReference).add(inStateCurrentReference);
			}
			return newInfoFromInState;
		}
		
		// The join reference is created only if the incoming influences are not already a subset
		// of the current ones, which lets repeated joins settle into a fixed point.
		if (currentReference.equals(inStateCurrentReference) || influenceMap.isInfluencedByAll(currentReference, influenceMap.getInfluencesOn(inStateCurrentReference))) {
			// there is no new information of inState (they are already included in the curRefInfluences)
		} else {
			newInfoFromInState = true;
			if (currentReference.getClass().equals(inStateCurrentReference.getClass())
					  || (TaintAnalysisUtils.isFieldOrReturnValueForField(currentReference) && TaintAnalysisUtils.isFieldOrReturnValueForField(inStateCurrentReference))) {
				
				// The SSA name "<nodeId>_join" is the same on each visit of this node, so repeated
				// joins map to one equal reference instead of creating new ones.
				TaintGraphReferenceBase newReference = currentReference.cloneWithNewSSA(node.getId() + "_join", null);
				
				/* INFLUENCES */
				Set<TaintGraphReferenceBase> currentRefInfluences = influenceMap.getInfluencesOrEmpty(currentReference);
				// A parameter without recorded influences stands for itself, so it is kept as an
				// influence of the joined reference instead of being lost.
				if (currentRefInfluences.isEmpty() && currentReference.getType() == EReferenceType.PARAMETER) {
					currentRefInfluences = Collections.singleton(currentReference);
				}
				influenceMap.addInfluenceOn(newReference, currentRefInfluences);
				influenceMap.addInfluenceOn(newReference, influenceMap.getInfluencesOrEmpty(inStateCurrentReference));
				this.putReferenceFor(inStateReferenceEntry.getKey(), newReference);
			} else {
				// only a local variable of the inState replaces the current reference
				if (inStateCurrentReference.getType() == EReferenceType.LOCAL) {
					this.putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
				}
			}
		}
		return newInfoFromInState;
	}

    /** Returns an unmodifiable view of the reference variables to ensure no changes to the internal data structure */
    public UnmodifiableMap<String, TaintGraphReferenceBase> getUnmodifiableReferenceMap() {
    	return CollectionUtils.asUnmodifiable(currentReferences);
    }
    
    /** Adds a reference to the state. Overrides a previous reference with the same name.
     * 
     * @param reference No copy is created of the reference, thus, the same reference will be present in
     * this state and the state instance from which it was cloned.
     */
    public void putReferenceFor(String referenceName, TaintGraphReferenceBase reference) {
    	currentReferences.put(referenceName, reference);
    }
    
    public boolean containsReferenceFor(String referenceName) {
    	return currentReferences.containsKey(referenceName);
    }

    /** Returns the reference stored for the given name, or null if there is none */
    public TaintGraphReferenceBase getReferenceFor(String referenceName) { 
    	return currentReferences.get(referenceName);
    }
    
	public Set<TaintGraphField> getFieldReferences() {
		return currentReferences.entrySet().stream()
				    			   				.map(entry -> entry.getValue())
				    			   				.filter(reference -> reference.getType() == EReferenceType.FIELD)
				    			   				.map(field -> (TaintGraphField)field).collect(Collectors.toSet());
	}
	
	@Override
    public String toString() {
        return String.valueOf(currentReferences);
    }
    
    @Override
    public int hashCode() {
    	// The node is part of equality, so states with equal references at different nodes are not
    	// equal.
    	return Objects.hash(node, currentReferences);
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (obj == this) {
    		return true;
    	}
    	if (!(obj instanceof MethodTaintGraphGenerationAnalysisState)) {
    		return false;
    	}
    	MethodTaintGraphGenerationAnalysisState other = (MethodTaintGraphGenerationAnalysisState) obj;
    	return node.equals(other.node) && currentReferences.equals(other.currentReferences);
    }

	public Set<MethodCallReference> getMethodCallReferences() {
		return this.currentReferences.values().stream()
											  .filter(key -> key.getType() == EReferenceType.METHOD_CALL_INPUT)
											  .map(key -> (MethodCallInputValueReference)key)
											  .map(MethodCallInputValueReference::getMethodCallReference)
											  .collect(Collectors.toSet());
	}
	
	public int getCFGNodeId() {
		return node.getId();
	}

}
