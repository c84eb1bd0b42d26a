/*
 * Models the value of one argument or field as it stands just before a call, as one node in a
 * method's taint graph. Its reference name is fixed at construction from the owning
 * MethodCallReference's method name and CFG node id, so both must be set on the call before this
 * object is built. The name has the form "MCI_<method>^<node>_<type>_<parameterId>", e.g.
 * "MCI_run^12_NAMED_iv_x". The object cannot be re-versioned with a new SSA. It turns into a
 * readable finding text whose wording depends on the parameter type and on whether the callee was
 * resolved.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Representative for a parameter value of a {@link MethodCallReference} before the call.
 */
public class MethodCallInputValueReference extends MethodCallValueReferenceBase {
    
    private static final long serialVersionUID = 1L;
    /**
     * Prefix that keeps input-value names apart from the "MCR_" names of return values for the
     * same call and parameter.
     */
    private static final String MCI_REFERENCE_NAME_PREFIX = "MCI_";
    
    private final EInputParameterType inputValueType;
    /**
     * Defaults to false; it only changes the text produced by toFindingDescription.
     */
    private boolean isCalleeUnknown;
    
    public MethodCallInputValueReference(MethodCallReference methodCall, EInputParameterType inputValueType,
            String parameterId, ElementLocation location, String referenceContainerMethodId) {
        // The name is built before any field of this object is set, using the call's current
        // method name and CFG node id.
        super(buildReferenceName(MCI_REFERENCE_NAME_PREFIX, methodCall, inputValueType.toString(), parameterId),
                location, methodCall, parameterId, referenceContainerMethodId);
        this.inputValueType = inputValueType;
        
        // For positional arguments the parameter id must be the index as a decimal string, e.g.
        // "0" for the first argument; a name here fails the assertion.
        if (inputValueType == EInputParameterType.UNNAMED) {
            CCSMAssert.isTrue(StringUtils.isInteger(parameterId), "expected integer as index for unnamed parameter");
        }
    }
    
    @Override
    public EReferenceType getType() {
        return EReferenceType.METHOD_CALL_INPUT;
    }
    
    /**
     * Says how the argument is addressed: by position, by parameter name, or as a field the call
     * can modify.
     */
    public static enum EInputParameterType {
        UNNAMED, NAMED, FIELD
    }
    
    @Override
    public String toString() {
        return super.getReferenceName();
    }
    
    @Override
    public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
        // Always throws, so callers must not try to give input values a new SSA version.
        throw new UnsupportedOperationException("Should not overwrite methodCallInputValues (No SSA needed).");
    }
    
    public MethodCallReference getMethodCallReference() {
        return methodCall;
    }
    
    @Override
    public String toFindingDescription() {
        // Example: a NAMED input with id "iv_x" yields "Possibly tainted parameter `iv_x` can be
        // modified in method call", while UNNAMED id "2" yields "...parameter at index 2 can be
        // modified in method call".
        String description = "";
        switch (getInputValueType()) {
        case FIELD:
            description = "Possibly tainted field `" + getParameterId() + "` can be modified in method call";
            break;
        case NAMED:
            description = "Possibly tainted parameter `" + getParameterId() + "` can be modified in method call";
            break;
        case UNNAMED:
            description = "Possibly tainted parameter at index " + getParameterId() + " can be modified in method call";
            break;
        default:
            CCSMAssert.fail("EInputParameterType " + getInputValueType() + " not handled in switch");
            break;
        }
        // The suffix is added after whichever base text was chosen, giving e.g. "...in method
        // call. Callee could not be resolved."
        if (isCalleeUnknown) {
            description += ". Callee could not be resolved.";
        }
        return description;
    }
    
    public EInputParameterType getInputValueType() {
        return inputValueType;
    }
    
    public void setCalleeUnknown(boolean isUnknown) {
        this.isCalleeUnknown = isUnknown;
    }
}
