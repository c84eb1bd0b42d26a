package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a value returned from a method call.
 */
public class MethodCallReturnValueReference extends MethodCallValueReferenceBase {
    
    private static final long serialVersionUID = 1L;
    /**
     * Separates return value names from the "MCI_" names of input values built for the same call.
     */
    private static final String MCR_REFERENCE_NAME_PREFIX = "MCR_";
    private final EReturnParameterType returnValueType;
    
    public MethodCallReturnValueReference(MethodCallReference methodCall, EReturnParameterType returnValueType,
            String parameterId, ElementLocation location, String referenceContainerMethodId) {
        super(buildReferenceName(MCR_REFERENCE_NAME_PREFIX, methodCall, returnValueType.toString(), parameterId),
                location, methodCall, parameterId, referenceContainerMethodId);
        this.returnValueType = returnValueType;
        // The unnamed return value has no parameter, so its id must be the empty string.
        if (returnValueType == EReturnParameterType.ASSIGNEE) {
            CCSMAssert.isTrue(parameterId.equals(""), "Wrong parameter id");
        }
    }
    
    @Override
    public EReferenceType getType() {
        return EReferenceType.METHOD_CALL_RETURN;
    }
    
    @Override
    public String toString() {
        return super.getReferenceName();
    }
    
    public static enum EReturnParameterType {
        // for unnamed return value
        ASSIGNEE,
        // for named return values
        RECEIVING, IMPORTING, CHANGING,
        // for normal parameters
        NAMED, UNNAMED,
        // for global fields
        FIELD
    }
    
    @Override
    public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
        // Return values are fixed per call site and always keep SSA "0".
        throw new UnsupportedOperationException("Should not overwrite methodCallReturnValues (No SSA needed).");
    }
    
    public MethodCallReference getMethodCallReference() {
        return methodCall;
    }
    
    /**
     * Returns the reference that corresponds to this references' mapping to the invocation, i.e., the reference that
     * is passed as argument to the caller to have the information the invocation returned. Can be undefined for ASSIGNEE
     * and RECEIVING.
     */
    public Optional<MethodCallInputValueReference> getCallerInputReferenceBeforeCall() {
        // Maps an after-call value back to the argument value passed in before the call, so
        // traversal can continue on the caller side.
        switch (returnValueType) {
        // in case of an ASSIGNEE or RECEIVING we don't have an input parameter
        case ASSIGNEE:
        case RECEIVING:
            return Optional.empty();
        
        // IMPORTING and CHANGING are named returns, i.e., parameters which also return a result.
        case CHANGING:
        case IMPORTING:
        case NAMED: {
            return getCallerInputForNamedParameter();
        }
        
        case FIELD:
            return getCallerInputForField();
        
        // unnamed parameters use their index to resolve parameter items
        case UNNAMED: {
            return getCallerInputForUnnamedParameter();
        }
        
        default:
            CCSMAssert.fail("There is some new enum value we have not covered: " + returnValueType);
            CCSMAssert.fail("One of the switch cases does not end in a return statement!");
            // Only reachable if an assertion does not throw; the return satisfies the compiler.
            return Optional.empty(); // make compiler happy
        }
    }
    
    private Optional<MethodCallInputValueReference> getCallerInputForUnnamedParameter() throws AssertionError {
        // The id doubles as the position in the unnamed parameter list, e.g. "2" selects the third
        // pair.
        CCSMAssert.isTrue(StringUtils.isInteger(this.getParameterId()),
                "found non-numeric index in UNNAMED parameter in CallReference");
        int index = Integer.parseInt(this.getParameterId());
        // Verifies that this object is the after-call half of the pair at its own index, guarding
        // against mismatched call structures.
        CCSMAssert.isTrue(methodCall.getUnnamedParameters().getSecond(index).equals(this),
                "found violation of CallReference structure (UNNAMED " + this.getReferenceName() + ")");
        return Optional.of(methodCall.getUnnamedParameters().getFirst(index));
    }
    
    private Optional<MethodCallInputValueReference> getCallerInputForField() throws AssertionError {
        // get the pair with the referenced parameter id as key
        Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterCallPair = methodCall
                .getFieldReferences().get(this.getParameterId());
        
        // A field return value must have been registered under its own parameter id.
        CCSMAssert.isNotNull(beforeAfterCallPair);
        // check that it indeed returns the corresponding return value
        CCSMAssert.isTrue(beforeAfterCallPair.getSecond().equals(this),
                "found violation of CallReference structure (FIELD " + this.getReferenceName() + ")");
        return Optional.of(beforeAfterCallPair.getFirst());
    }
    
    private Optional<MethodCallInputValueReference> getCallerInputForNamedParameter() throws AssertionError {
        // get the pair with the referenced parameter id as key
        Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterCallPair = methodCall
                .getNamedParameters().get(this.getParameterId());
        
        // Every named-type return value must have been registered under its own parameter id in
        // the named map.
        CCSMAssert.isNotNull(beforeAfterCallPair);
        // check that it indeed returns the corresponding return value
        CCSMAssert.isTrue(beforeAfterCallPair.getSecond().equals(this),
                "found violation of CallReference structure (NAMED " + this.getReferenceName() + ")");
        return Optional.of(beforeAfterCallPair.getFirst());
    }
    
    /**
     * In case no implementing method is known, we assume the return value is influenced by all the method call values
     * to be conservative. For fields, only the corresponding input value is returned.
     */
    public Set<TaintGraphReferenceBase> getInfluencingParametersIfNoImplementingMethodKnown() {
        if (this.returnValueType == EReturnParameterType.FIELD) {
            // Searches by identity of the after-call value rather than by parameter id.
            Optional<Map.Entry<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>>> beforeAfterPair = methodCall
                    .getFieldReferences().entrySet().stream().filter(x -> x.getValue().getSecond().equals(this))
                    .findAny();
            
            CCSMAssert.isTrue(beforeAfterPair.isPresent(),
                    "found violation in CallReference structure (FIELD " + this.getReferenceName() + ")");
            return Collections.singleton(beforeAfterPair.get().getValue().getFirst());
        }
        // For non-field values, every argument and the container object count as influences.
        return methodCall.getAllInfluencingParameters();
    }
    
    public EReturnParameterType getReturnValueType() {
        return returnValueType;
    }
    
    @Override
    public String toFindingDescription() {
        // Assignee values have an empty parameter id, so the full reference name is shown instead.
        if (this.returnValueType == EReturnParameterType.ASSIGNEE) {
            return "Possibly tainted return value in assignee `" + getReferenceName() + "`";
        }
        return "Possibly tainted return value in parameter `" + getReferenceName() + "`";
    }
    
}
