/*
 * Gives the shared instanceof filter base a Java pattern, obj instanceof Foo, that captures the
 * identifier checked by instanceof as group 0.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.InstanceOfFalsePositiveFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.util.tokens.TokenPattern;

import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDefUseHeuristic;

public class InstanceofNullPointerFilter extends InstanceOfFalsePositiveFilterBase {

    /**
     * The identifier must not be preceded by tokens that JavaDefUseHeuristic disallows before an
     * identifier.
     */
    private static final TokenPattern INSTANCE_OF_CHECK_PATTERN =
            new TokenPattern().notPrecededBy(JavaDefUseHeuristic.NOT_ALLOWED_BEFORE_IDENTIFIER)
                    .sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
                    .sequence(ETokenType.INSTANCEOF);


	public InstanceofNullPointerFilter() {
		super(INSTANCE_OF_CHECK_PATTERN);
    }
}
