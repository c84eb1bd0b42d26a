/*
 * Records one call site: the called method and its container, and, for each argument, field and
 * return target, the value before and after the call. Positional arguments are kept by index,
 * named arguments and fields by name, each as a pair whose first element is the input value before
 * the call and whose second is the value after it. getCallerInputParametersFor maps a callee's
 * inputs back to these caller-side input values. getAllInfluencingParameters collects the inputs a
 * return value may depend on. Equality and hashing compare the names and parameter structures but
 * ignore the CFG node id and the static flag.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Represents a single call to a method. Contains information on the parameters the call was influenced by.
 */
public class MethodCallReference implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String methodName;
    private String methodContainerName;
    private boolean isStaticCall;
    private String callsiteMethodName;
    /**
     * Position in this list is the argument index; the first of each pair is the input before the
     * call, the second the value after it.
     */
    private final PairList<MethodCallInputValueReference, MethodCallReturnValueReference> unnamedParameters;
    /**
     * Keyed by parameter name, with the same before/after pair layout as the positional list.
     */
    private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> namedParameters;
    private TaintGraphReferenceBase unnamedAssignee;
    private Pair<String, TaintGraphReferenceBase> namedReturnParameter;
    /**
     * Keyed by field name; holds fields the call may read and change, paired as before/after
     * values.
     */
    private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> fieldReferences;
    /**
     * Becomes part of every value reference name built for this call, so set it before creating
     * those references.
     */
    private int cfgNodeId;
    private TaintGraphReferenceBase methodContainerObjectReference;
    
    /**
     * Creates an empty method call reference.
     */
    public MethodCallReference() {
        // All three collections exist from construction on and are never replaced, so callers may
        // fill them through the getters.
        this.unnamedParameters = new PairList<MethodCallInputValueReference, MethodCallReturnValueReference>();
        this.namedParameters = new HashMap<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>>();
        this.fieldReferences = new HashMap<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>>();
    }
    
    /**
     * Returns a set with all references influencing the invocation of this method call. This includes the unnamed and
     * named parameters as well as the container references.
     */
    public TreeSet<TaintGraphReferenceBase> getAllInfluencingParameters() {
        // Relies on the natural ordering of TaintGraphReferenceBase, so references that compare
        // equal appear only once.
        TreeSet<TaintGraphReferenceBase> influences = new TreeSet<TaintGraphReferenceBase>();
        // Only the before-call side of each pair is taken; field references are not added here.
        influences.addAll(getUnnamedParameters().extractFirstList());
        influences.addAll(getNamedParameters().values().stream().map(x -> x.getFirst()).collect(Collectors.toList()));
        // A call with no container object, such as one with a null container reference, adds
        // nothing for it.
        if (getMethodContainerObjectReference() != null) {
            influences.add(getMethodContainerObjectReference());
        }
        return influences;
    }
    
    /**
     * Given a list of callee inputs, this method returns the corresponding caller-scope inputs. I.e., unwraps the
     * internal {@link MethodCallReference} to return the corresponding caller-scope {@link TaintGraphReferenceBase}
     * items.
     */
    public List<TaintGraphReferenceBase> getCallerInputParametersFor(List<TaintGraphReferenceBase> calleeInputs) {
        // The result keeps the order of calleeInputs but can be shorter when a parameter or field
        // has no match.
        List<TaintGraphReferenceBase> callerInputs = new ArrayList<TaintGraphReferenceBase>(calleeInputs.size());
        for (TaintGraphReferenceBase calleeInput : calleeInputs) {
            
            switch (calleeInput.getType()) {
            // Sources need no translation and are passed through as they are.
            case SOURCE:
                callerInputs.add(calleeInput);
                break;
            
            case PARAMETER:
                // If we found a parameter entering the callee, we must resolve the corresponding parameter of
                // the caller so we can start the backwards traversal process there.
                String calleeInputName = calleeInput.getReferenceName();
                // Assumes every PARAMETER-typed reference is a TaintGraphParameter; any other
                // class fails the cast.
                int calleeInputIndex = ((TaintGraphParameter) calleeInput).getParameterIndex();
                Pair<MethodCallInputValueReference, MethodCallReturnValueReference> callerInputRef;
                
                // if possible use the name to identify the invoked parameter in the callee
                callerInputRef = getNamedParameters().get(calleeInputName);
                // A name match wins; the positional lookup is then skipped even if the index would
                // also fit.
                if (callerInputRef != null) {
                    callerInputs.add(callerInputRef.getFirst());
                    break;
                }
                
                // if name fails, use the index to assign the corresponding parameter
                if (getUnnamedParameters().size() > calleeInputIndex) {
                    // Example: with two positional arguments, callee index 1 maps to the second
                    // argument, while index 2 adds nothing.
                    callerInputs.add(getUnnamedParameters().getFirst(calleeInputIndex));
                }
                // if both fails, there is no assignment possible at the moment
                break;
            
            case FIELD:
                // Field inputs are matched by reference name only; an unknown field adds nothing.
                if (getFieldReferences().get(calleeInput.getReferenceName()) != null) {
                    callerInputs.add(getFieldReferences().get(calleeInput.getReferenceName()).getFirst());
                }
                break;

            default:
                // Any other reference type fails the assertion; if assertions do not throw, the
                // input is skipped.
                CCSMAssert.fail("unhandled parameter type in MethodCallReference getCallerInputs: "
                        + calleeInput.getClass().getSimpleName());
                break;
            }
        }
        return callerInputs;
    }
    
    /**
     * @return the identifier of the invoked method
     */
    public String getCalledMethodIdentifier() {
        // E.g. container "ZCL_A" and method "run" give "ZCL_A.run"; with no container the result
        // is ".run".
        if (getMethodContainerName() != null) {
            return getMethodContainerName() + "." + getMethodName();
        }
        return "." + getMethodName();
    }
    
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof MethodCallReference)) {
            return false;
        }
        
        if (this == obj) {
            return true;
        }
        
        MethodCallReference otherCall = (MethodCallReference) obj;
        // Method name and call-site name are dereferenced directly, so both must be non-null
        // before comparing; the other fields may be null.
        return getMethodName().equals(otherCall.getMethodName())
                && getCallsiteMethodName().equals(otherCall.getCallsiteMethodName())
                && Objects.equals(getMethodContainerName(), otherCall.getMethodContainerName())
                && Objects.equals(getMethodContainerObjectReference(), otherCall.getMethodContainerObjectReference())
                && getFieldReferences().equals(otherCall.getFieldReferences())
                && getNamedParameters().equals(otherCall.getNamedParameters())
                && getUnnamedParameters().equals(otherCall.getUnnamedParameters())
                && Objects.equals(getNamedReturnParameter(), otherCall.getNamedReturnParameter())
                && Objects.equals(getUnnamedAssignee(), otherCall.getUnnamedAssignee());
    }
    
    /**
     * Summing the field hashes keeps hashCode consistent with equals, which compares the same
     * fields.
     */
    @Override
    public int hashCode() {
        // Uses only fields compared by equals, so the CFG node id is not included.
        return Objects.hashCode(getMethodName()) + Objects.hashCode(getCallsiteMethodName())
                + Objects.hashCode(getMethodContainerName()) + Objects.hashCode(getMethodContainerObjectReference())
                + Objects.hashCode(getFieldReferences()) + Objects.hashCode(getNamedParameters())
                + Objects.hashCode(getNamedReturnParameter()) + Objects.hashCode(getUnnamedParameters())
                + Objects.hashCode(getUnnamedAssignee());
    }
    
    public String getMethodName() {
        return methodName;
    }
    
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
    
    public String getMethodContainerName() {
        return methodContainerName;
    }
    
    public void setMethodContainerName(String methodContainerName) {
        this.methodContainerName = methodContainerName;
    }
    
    public boolean isStaticCall() {
        return isStaticCall;
    }
    
    public void setStaticCall(boolean isStaticCall) {
        this.isStaticCall = isStaticCall;
    }
    
    public String getCallsiteMethodName() {
        return callsiteMethodName;
    }
    
    public void setCallsiteMethodName(String callsiteMethodName) {
        this.callsiteMethodName = callsiteMethodName;
    }
    
    public PairList<MethodCallInputValueReference, MethodCallReturnValueReference> getUnnamedParameters() {
        return unnamedParameters;
    }
    
    public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getNamedParameters() {
        return namedParameters;
    }
    
    public TaintGraphReferenceBase getUnnamedAssignee() {
        return unnamedAssignee;
    }
    
    public void setUnnamedAssignee(TaintGraphReferenceBase assignee) {
        this.unnamedAssignee = assignee;
    }
    
    public Pair<String, TaintGraphReferenceBase> getNamedReturnParameter() {
        return namedReturnParameter;
    }
    
    public void setNamedReturnParameter(Pair<String, TaintGraphReferenceBase> namedReturnParameter) {
        this.namedReturnParameter = namedReturnParameter;
    }
    
    public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getFieldReferences() {
        return fieldReferences;
    }
    
    public int getCfgNodeId() {
        return cfgNodeId;
    }
    
    /**
     * Reference names already built keep the old id, so changing it after creating value
     * references leaves their names stale.
     */
    public void setCfgNodeId(int cfgNodeId) {
        this.cfgNodeId = cfgNodeId;
    }
    
    public TaintGraphReferenceBase getMethodContainerObjectReference() {
        return methodContainerObjectReference;
    }
    
    public void setMethodContainerObjectReference(TaintGraphReferenceBase methodContainerObjectReference) {
        this.methodContainerObjectReference = methodContainerObjectReference;
    }

    @Override
    public String toString() {
        // The method name appears twice, e.g. "Call of run in ZCL_A.run".
        return "Call of " + getMethodName() + " in " + getCalledMethodIdentifier();
    }
    
}
