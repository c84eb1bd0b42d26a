package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.filter.JavaSuppressWarningsUnusuedEntityFilter;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filter false positives which occur for Java methods (or parameters) annotated with an @SuppressWarnings("unused") annotation.
 */
public class JavaSuppressWarningsUnusedFilter implements IFalsePositiveFilter {

    /**
     * Token types allowed to start the annotated parameter's type: identifiers for class names, or
     * a Java primitive keyword.
     */
    private static final EnumSet<ETokenType> TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.BOOLEAN, ETokenType.BYTE,
            ETokenType.CHAR, ETokenType.DOUBLE, ETokenType.FLOAT, ETokenType.INT, ETokenType.LONG, ETokenType.SHORT);

    /** The pattern checking for the parameter type annotation. */
    private static final TokenPattern ANNOTATED_PARAMETER_PATTERN = new TokenPattern()
            .sequence(ETokenType.AT_OPERATOR)
            .repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER).group(0) // Groups the first IDENTIFIER (and possible DOTs), which are part of the annotation
            .sequence(ETokenType.LPAREN).sequence(ETokenType.STRING_LITERAL).group(1).sequence(ETokenType.RPAREN) // Groups the string literal parameter of the annotation (e.g. "unused" in @SuppressWarnings("unused"))
            .sequence(TYPES)
            .repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
            .skipNested(ETokenType.LT, ETokenType.GT, true)
            .repeated(ETokenType.LBRACK, ETokenType.RBRACK)
            .sequence(ETokenType.IDENTIFIER).group(2); // Groups the variable name of the parameter.

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg, List<ShallowEntity> fileEntities,
                              TokenElementInfo node) {
        /* statement is useless for unused parameters of methods which are covered by the filter,
         * but we would have to implement an additional filter for unused variables anyways, so there
         * is no point in caring about performance.
         */
        return isSuppressedMethod(cfg.getEntities()) || isSuppressedParameter(cfg, variable);
    }

    private static boolean isSuppressedParameter(ControlFlowGraph cfg, String variable) {
        if (!FalsePositiveFilterUtils.isMethodParameter(variable, cfg)) {
            return false;
        }

        ControlFlowNode parameterControlFlowNode = cfg.getRoot();
        List<IToken> parameterTokens = parameterControlFlowNode.getTokens();

        // Runs on the root node's tokens, which hold the parameter list.
        List<TokenPatternMatch> matches = ANNOTATED_PARAMETER_PATTERN.findAll(parameterTokens);

        // Find the annotated parameter implementation with the rest of the parameters string
        for (TokenPatternMatch match : matches) {
            // Only the first annotated parameter with this name decides; a different annotation on
            // it returns false without checking later matches.
            if (match.groupString(2).equals(variable)) {
                return JavaSuppressWarningsUnusuedEntityFilter.SUPPRESS_WARNINGS_ANNOTATIONS
                        .contains(match.groupString(0))
                        && match.groupString(1).equals("\"unused\"");
            }
        }
        return false;
    }

    private static boolean isSuppressedMethod(List<ShallowEntity> executableEntities) {
        // Any entity in the graph with a matching annotation counts, not only the method's own
        // declaration.
        for (ShallowEntity entity : executableEntities) {
            if (JavaDataFlowHeuristic.SUPPRESS_WARNINGS_ANNOTATION_MATCHER.matches(entity)) {
                List<IToken> tokens = entity.ownStartTokens();
                List<Integer> indices = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.STRING_LITERAL));
                for (int i : indices) {
                    // Any "unused" literal in the annotation suffices, so array forms like
                    // {"rawtypes", "unused"} also match.
                    if (tokens.get(i).getText().equals("\"unused\"")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
