package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Methods for creating sinks of taint.
 */
public class TaintSinkRecognizer {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * String that is replaced with the name of the variable in a sink description template to
     * form a description of the sink.
     */
    static final String VARIABLE_NAME_PLACEHOLDER = "%variableName%";
    private static final String PRINTLN_SINK_DESCRIPTION_TEMPLATE = "Tainted variable %variableName% is printed here.";

    private TaintSinkRecognizer() {
    }

    /**
     * Creates sinks in the given node depending on the language and known variables.
     */
    public static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinkRelations(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // Synthetic nodes and nodes without tokens carry no statement text to match or locate, so
        // neither language-specific recognizer is asked about them.
        if (node.isSynthetic() || node.getTokens().isEmpty()) {
            return PairList.emptyPairList();
        }
        // Only ABAP and Java have sink rules; every other language yields an empty list rather
        // than an error.
        switch (element.getLanguage()) {
            case ABAP:
                return new AbapTaintSinkRecognizer().getAbapSinkRelations(node, state, element, offsetTransformer, rawLineOffsetConverter);
            case JAVA:
                return getJavaSinkRelations(node, state, element, offsetTransformer, rawLineOffsetConverter);
            default:
                return PairList.emptyPairList();
        }
    }

    /**
     * Creates a sink and a relation to the last reference to a variable of the given name.
     *
     * @param potentialVariableName   The name of the variable in lower case of which we want to create a sink if we know
     *                                it at this point.
     * @param sinkDescriptionTemplate The template with which to create the sink description. Must contain the substring
     *                                {@link #VARIABLE_NAME_PLACEHOLDER} once, as the placeholder will be replaced with the
     *                                real variable name.
     * @param sinkStatementTokens     The tokens used to determine the location and the token of the sink.
     * @param type                    The type of the sink to be created.
     */
    static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariable(String potentialVariableName,
                                                                                          String sinkDescriptionTemplate,
                                                                                          MethodTaintGraphGenerationAnalysisState state,
                                                                                          List<IToken> sinkStatementTokens, ETaintSinkType type, TokenElementInfo element, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // The known-variable check runs before the empty-token check, so an unknown variable
        // returns empty even when no tokens are given.
        if (!state.containsReferenceFor(potentialVariableName)) {
            return Optional.empty();
        }
        // The first token marks the sink, so an empty list cannot form one and is treated as a
        // caller error rather than an absent sink.
        if (sinkStatementTokens.isEmpty()) {
            throw new IllegalArgumentException("Cannot create sink for empty tokens");
        }
        // Each occurrence of the placeholder is replaced, so a template without it keeps its text
        // unchanged and one with two placeholders names the variable twice.
        String description = sinkDescriptionTemplate.replace(VARIABLE_NAME_PLACEHOLDER, potentialVariableName);
        TaintGraphSink sink = new TaintGraphSink(sinkStatementTokens.get(0),
                TaintAnalysisUtils.createLocationForTokens(sinkStatementTokens, element, offsetTransformer, rawLineOffsetConverter),
                potentialVariableName, description, type, state.getMethodIdentifier());
        // The state can report a name as known and still hold null for it; that case is logged and
        // skipped, so one missing reference does not abort the analysis.
        TaintGraphReferenceBase reference = state.getReferenceFor(potentialVariableName);
        if (reference == null) {
            LOGGER.warn("Did not find reference for read variable " + potentialVariableName + "(" + element.getUniformPath() + ")");
            return Optional.empty();
        }
        return Optional.of(new Pair<>(reference, sink));
    }

    /**
     * Create a sink and a relation to the last reference of a potentially known variable at the given index of tokens.
     * Note that the token should be the variable name token. It will be checked whether the variable is known and
     * only then
     * will we create a sink.
     *
     * @param indexOfPotentialVariableToken The index of the potentially known variable within the tokens list.
     * @param tokens                        The tokens belonging to the statement
     * @param state                         The current analysis state.
     * @param sinkDescriptionTemplate       The template with which to create the sink description. Must contain the
     *                                      substring {@link #VARIABLE_NAME_PLACEHOLDER} once, as the placeholder will be
     *                                      replaced with the real variable name.
     * @param type                          The type of the sink to be created.
     */
    static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariableAt(int indexOfPotentialVariableToken, List<IToken> tokens,
                                                                                            ETaintSinkType type, String sinkDescriptionTemplate, TokenElementInfo element, MethodTaintGraphGenerationAnalysisState state, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

        // The token text is lower-cased because the state is keyed by lower-case names; an index
        // outside the token list throws here.
        return getSinkIfKnownVariable(tokens.get(indexOfPotentialVariableToken).getText().toLowerCase(),
                sinkDescriptionTemplate,
                state,
                tokens,
                type, element, offsetTransformer, rawLineOffsetConverter);
    }

    private static PairList<TaintGraphReferenceBase, TaintGraphSink> getJavaSinkRelations(ControlFlowNode node,
                                                                                          MethodTaintGraphGenerationAnalysisState state,
                                                                                          TokenElementInfo element, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
        // This is a plain substring test on the printed token list, so any statement whose tokens
        // include "println" counts, including ones where it appears inside a longer name or a
        // string literal.
        if (node.getTokens().toString().contains("println")) {
            // All variables the node reads become sinks, not only the arguments of the print call.
            sinkRelations.addAll(getSinksForAllReadKnownVariables(node,
                    PRINTLN_SINK_DESCRIPTION_TEMPLATE, state, element,
                    node.getTokens(),
                    ETaintSinkType.OTHER, offsetTransformer, rawLineOffsetConverter));
        }
        return sinkRelations;
    }

    /**
     * Creates a sink for every variable read in the node ending with a relation to the most recent reference of the
     * corresponding variable. If a variable currently has no available reference, it is ignored.
     *
     * @param node                    The node that we are looking into.
     * @param sinkDescriptionTemplate The template with which to create the sink description. Must contain the substring
     *                                {@link #VARIABLE_NAME_PLACEHOLDER} once, as the placeholder will be replaced with
     *                                the real variable name.
     * @param type                    The type of the sinks to be created.
     */
    static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinksForAllReadKnownVariables(ControlFlowNode node,
                                                                                              String sinkDescriptionTemplate, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, List<IToken> tokens, ETaintSinkType type, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
        // Each read variable is looked up on its own; variables with no reference in the state are
        // dropped, so the result may be shorter than the read set, or empty.
        for (String read : node.getReadWriteInfo().getReads()) {
            Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> optionalSinkRelation = getSinkIfKnownVariable(read,
                    sinkDescriptionTemplate,
                    state,
                    tokens,
                    type, element, offsetTransformer, rawLineOffsetConverter);
            if (optionalSinkRelation.isPresent()) {
                // All sinks from one node share the same token span, so their locations coincide
                // and only the variable name tells them apart.
                sinkRelations.add(optionalSinkRelation.get().getFirst(), optionalSinkRelation.get().getSecond());
            }
        }
        return sinkRelations;
    }

}
