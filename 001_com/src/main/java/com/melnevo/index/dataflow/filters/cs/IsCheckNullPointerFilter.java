/*
 * Supplies the base class with a pattern for null checks of the form "name is" for the base class
 * to apply.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.InstanceOfFalsePositiveFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.util.tokens.TokenPattern;

import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDefUseHeuristic;

public class IsCheckNullPointerFilter extends InstanceOfFalsePositiveFilterBase {

	/**
	 * Matches a null pointer check based on the 'is' keyword.
	 */
	private static final TokenPattern IS_CHECK_PATTERN = new TokenPattern()
			.notPrecededBy(CsDefUseHeuristic.NOT_ALLOWED_BEFORE_IDENTIFIER)
			.sequence(ETokenType.ETokenClass.IDENTIFIER)
			.group(0)
			.sequence(ETokenType.IS);

	public IsCheckNullPointerFilter() {
		super(IS_CHECK_PATTERN);
	}

}
