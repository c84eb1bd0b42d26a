package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.cqse.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A {@link TaintGraphReferenceBase} representing a source of a taint.
 */
public class TaintGraphSource extends TaintGraphReferenceBase {

    /** The variable name that is tainted as referenced inside the source. */
    private final String taintedVariable;

    private static final long serialVersionUID = 1L;

    public TaintGraphSource(IToken referenceToken, String taintedVariableName, TextRegionLocation location, String referenceContainerMethodId) {
        super(TaintAnalysisUtils.getReferenceNameForSourceOrSink(referenceToken, taintedVariableName), "0", location,
                referenceContainerMethodId);
        // This check runs only after the superclass constructor has already used the token to
        // build the name.
        CCSMAssert.isNotNull(referenceToken);
        // The tainted variable is taken from the token text, not from the taintedVariableName
        // parameter, which is used only in the reference name.
        this.taintedVariable = referenceToken.getText();
    }

    @Override
    public EReferenceType getType() {
        return EReferenceType.SOURCE;
    }

    @Override
    public String toString() {
        return "Source_" + getReferenceName();
    }

    @Override
    public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location) {
        // Sources are never versioned, mirroring sinks; the message text says sinks even though
        // this class is a source.
        throw new UnsupportedOperationException("Should not overwrite Taint sinks (with new SSAindex).");
    }

    @Override
    public String toFindingDescription() {
        return "This source taints the variable `" + taintedVariable + "`";
    }

    /**
     * Returns the identifier of the tainted variable as it is directly referenced inside the source (it may be part of a larger expression).
     */
    public String getTaintedVariable() {
        return taintedVariable;
    }
}
