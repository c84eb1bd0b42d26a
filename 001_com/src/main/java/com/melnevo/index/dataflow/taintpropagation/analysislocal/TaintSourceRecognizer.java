/*
 * Turns control flow nodes into taint sources, each paired with the reference that receives the
 * tainted value. getSourceRelations skips nodes without real tokens and picks a language branch,
 * and the others yield nothing. For ABAP, a node whose first token is PARAMETERS or PARAMETER
 * makes a new field reference for the name in its second token. That reference is stored in the
 * shared analysis state, so later reads of that name in the method resolve to it. For Java, a node
 * whose token text contains "readLine" becomes one source linked to the references of every
 * variable the node writes.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Method for creating sources of possible taint.
 */
public class TaintSourceRecognizer {

    /**
     * Each returned pair means data from the source flows into the reference; the ABAP branch also
     * updates state as a side effect, so callers see the new reference even if they drop the
     * result.
     */
    public static PairList<TaintGraphSource, TaintGraphReferenceBase> getSourceRelations(ControlFlowNode node,
                                                                                         MethodTaintGraphGenerationAnalysisState state,
                                                                                         MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
                                                                                         TokenElementInfo element, StringOffsetTransformer offsetTransformer,
                                                                                         LineOffsetConverter rawLineOffsetConverter) {

        // Without tokens there is no text to place a source at, and both language branches read
        // tokens by index.
        if (node.isSynthetic() || node.getTokens().isEmpty()) {
            return PairList.emptyPairList();
        }
        switch (element.getLanguage()) {
            case ABAP:
                return getAbapSourceRelations(node, state, ssaCreator, element, offsetTransformer, rawLineOffsetConverter);
            case JAVA:
                return getJavaSourceRelations(node, state, ssaCreator, element, offsetTransformer, rawLineOffsetConverter);
            default:
                return PairList.emptyPairList();
        }
    }

    private static PairList<TaintGraphSource, TaintGraphReferenceBase> getAbapSourceRelations(ControlFlowNode node,
                                                                                              MethodTaintGraphGenerationAnalysisState state,
                                                                                              MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
                                                                                              TokenElementInfo element, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();
        // At least three tokens are needed: a node of only the keyword and a name, or shorter,
        // yields no source, and index 1 is safe to read below.
        if (node.getTokens().size() <= 2) {
            return PairList.emptyPairList();
        }
        if (node.getTokens().get(0).getType().equals(ETokenType.PARAMETERS)
                || node.getTokens().get(0).getType().equals(ETokenType.PARAMETER)) {
            // Lower-cased because names are looked up in lower case, as the sink recognizer does
            // with getSinkIfKnownVariableAt, so "P_USER" and "p_user" hit the same entry.
            String parameterName = node.getTokens().get(1).getText().toLowerCase();
            TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(node.getTokens(), element, offsetTransformer, rawLineOffsetConverter);
            // Takes a fresh SSA number from the shared creator, so this definition is told apart
            // from any earlier reference of the same name.
            TaintGraphField parameterField = new TaintGraphField(element.getUniformPath(), parameterName, location,
                    ssaCreator.getNextSSA(), state.getMethodIdentifier());
            // Replaces any earlier reference under this name, so later reads link to this
            // parameter definition rather than an older one.
            state.putReferenceFor(parameterName, parameterField);
            // The source is placed at the name token, while its location spans every token of the
            // statement.
            sourceRelations.add(new TaintGraphSource(node.getTokens().get(1), parameterName, TaintAnalysisUtils.createLocationForTokens(node.getTokens(), element, offsetTransformer, rawLineOffsetConverter), state.getMethodIdentifier()), parameterField);
        }
        return sourceRelations;
    }

    private static PairList<TaintGraphSource, TaintGraphReferenceBase> getJavaSourceRelations(ControlFlowNode node,
                                                                                              MethodTaintGraphGenerationAnalysisState state,
                                                                                              MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
                                                                                              TokenElementInfo element, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();
        // Detection is textual on the joined token list, so any node whose tokens print with
        // "readLine" somewhere inside matches, including a call like reader.readLine().
        if (node.getTokens().toString().contains("readLine")) {
            TaintGraphSource source = new TaintGraphSource(node.getTokens().get(0), "dummyVariableName",
                    TaintAnalysisUtils.createLocationForTokens(node.getTokens(), element, offsetTransformer, rawLineOffsetConverter),
                    state.getMethodIdentifier());
            // Writes whose changed variable is null are dropped, and the set merges duplicates, so
            // each written variable is passed to getReferences once with the state and the SSA
            // creator.
            Set<TaintGraphReferenceBase> writtenReferences =
                    MethodTaintGraphGenerationAnalysis.getReferences(node.getReadWriteInfo().getAllWrites().stream()
                                    .map(assignment -> assignment.getChangedVariable())
                                    .filter(variable -> variable != null)
                                    .collect(Collectors.toSet()), state

                            , ssaCreator);
            // A node that matches but writes no variable yields no pairs at all.
            for (TaintGraphReferenceBase reference : writtenReferences) {
                sourceRelations.add(source, reference);
            }
        }
        return sourceRelations;
    }

}
