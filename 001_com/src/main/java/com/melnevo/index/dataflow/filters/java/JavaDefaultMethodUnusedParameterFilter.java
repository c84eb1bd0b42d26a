/*
 * Suppresses unused-parameter findings in Java methods whose own start tokens contain the default
 * keyword, such as interface default methods. It applies only when the control flow graph's first
 * entity is a method and the variable is one of that method's parameters.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters findings for unused parameters of default methods.
 */
public class JavaDefaultMethodUnusedParameterFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement,
                              ControlFlowGraph controlFlowGraph, List<ShallowEntity> entities, TokenElementInfo element) {
        // Testing isEmpty first keeps get(0) from throwing. A graph that starts with any entity
        // other than a method is never filtered.
        if (!controlFlowGraph.getEntities().isEmpty() && controlFlowGraph.getEntities()
                .get(0).getType() == EShallowEntityType.METHOD) {
            if (FalsePositiveFilterUtils.isMethodParameter(variable, controlFlowGraph)) {
                ShallowEntity method = controlFlowGraph.getEntities().get(0);
                List<IToken> tokens = method.ownStartTokens();
                // A single DEFAULT token anywhere among the method's own start tokens is enough,
                // whatever its position.
                return TokenStreamUtils.containsAny(tokens, ETokenType.DEFAULT);
            }
        }
        return false;
    }
}
