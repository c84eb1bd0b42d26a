/*
 * Models a taint sink as a graph reference whose name comes from the sink token and the tainted
 * variable, with its SSA index fixed at "0". Sinks cannot be re-versioned: cloning with a new SSA
 * index throws. The stored description becomes the finding description. The sink type supplies a
 * message template that getFindingMessage fills with the source's tainted variable, this sink's
 * variable and a short location.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.cqse.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * A {@link TaintGraphReferenceBase} representing a sink for a taint.
 */
public class TaintGraphSink extends TaintGraphReferenceBase {

    /** The description of this sink used for findings. */
    private final String description;

    private final ETaintSinkType sinkType;

    private final String taintedVariableName;

    private static final long serialVersionUID = 1L;

    public TaintGraphSink(IToken referenceToken, TextRegionLocation textRegionLocation, String taintedVariableName, String description, ETaintSinkType sinkType,
                          String referenceContainerMethodId) {
        // Because the SSA index is always "0", two sinks built from the same name in the same
        // method are equal and hash alike, even if their description or sink type differ.
        super(TaintAnalysisUtils.getReferenceNameForSourceOrSink(referenceToken, taintedVariableName), "0", textRegionLocation,
                referenceContainerMethodId);
        this.taintedVariableName = taintedVariableName;
        this.description = description;
        this.sinkType = sinkType;
    }

    @Override
    public EReferenceType getType() {
        return EReferenceType.SINK;
    }

    @Override
    public String toString() {
        return "Sink_" + getReferenceName();
    }

    @Override
    public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location) {
        // A sink keeps its single SSA version, so any call throws instead of returning a copy.
        throw new UnsupportedOperationException("Should not overwrite Taint sinks (with new SSAindex).");
    }

    @Override
    public String toFindingDescription() {
        return description;
    }

    /**
     * Returns the identifier of the tainted variable as it is directly referenced inside the sink (it may be part of a larger expression).
     */
    public String getTaintedVariableName() {
        return taintedVariableName;
    }

    public ETaintSinkType getSinkType() {
        return sinkType;
    }

    public String getFindingMessage(TaintGraphSource source) {
        String shortLocation = UniformPathUtils.getElementName(this.getLocation().getUniformPath());
        if (getLocation() instanceof TextRegionLocation) {
            shortLocation += " line " + (((TextRegionLocation) this.getLocation()).getRawStartLine());
        }
        // String.replace substitutes every occurrence of each placeholder literally; a template
        // lacking a placeholder simply ignores that value.
        return sinkType.findingMessageTemplate
                .replace("%(sourceVariableName)", source.getTaintedVariable())
                .replace("%(sinkVariableName)", this.getTaintedVariableName())
                .replace("%(sinkShortLocation)", shortLocation);
    }
}
