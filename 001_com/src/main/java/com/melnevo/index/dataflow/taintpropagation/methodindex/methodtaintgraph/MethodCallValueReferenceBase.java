package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all references to values of method calls.
 */
public abstract class MethodCallValueReferenceBase extends TaintGraphReferenceBase {
    
    private static final long serialVersionUID = 1L;
    protected final MethodCallReference methodCall;
    private final String parameterId;
    
    /**
     * All MethodCall[Input|Return]ValueReferences have the same parameters
     */
    public MethodCallValueReferenceBase(String referenceName, ElementLocation location, MethodCallReference methodCall,
            String parameterId, String referenceContainerMethodId) {
        // Every method call value starts at SSA version "0"; subclasses forbid changing it.
        super(referenceName, "0", location, referenceContainerMethodId);
        this.methodCall = methodCall;
        this.parameterId = parameterId;
    }

    /**
     * @return the identifier of the referenced method parameter. Can be numerical (position index) or alphanumerical
     *         (name).
     */
    public String getParameterId() {
        return parameterId;
    }
    
    protected static String buildReferenceName(String prefix, MethodCallReference methodCall, String valueType,
            String parameterId) {
        // Example: prefix "MCI_", method "foo", node 7, type NAMED, id "x" give
        // "MCI_foo^7_NAMED_x". The CFG node id keeps repeated calls of one method distinct.
        return StringUtils.concat(
                new String[] { prefix, methodCall.getMethodName(), "^", String.valueOf(methodCall.getCfgNodeId()), "_",
                        valueType, "_", parameterId },
                "");
    }
    
}
