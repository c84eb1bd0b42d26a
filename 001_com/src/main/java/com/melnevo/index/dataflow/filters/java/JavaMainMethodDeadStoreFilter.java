package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.MainMethodDeadStoreFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link MainMethodDeadStoreFilterBase} for Java. */
public class JavaMainMethodDeadStoreFilter extends MainMethodDeadStoreFilterBase {

	/** The pattern checking for the main method's signature, including the parameter types. */
	private static final TokenPattern MAIN_METHOD_SIGNATURE_PATTERN = new TokenPattern()
			.alternative(new TokenPattern().sequence(ETokenType.PUBLIC, ETokenType.STATIC),
					new TokenPattern().sequence(ETokenType.STATIC, ETokenType.PUBLIC))
			.sequence(ETokenType.VOID, ETokenType.IDENTIFIER, ETokenType.LPAREN)
			.alternative(
					// T v[]
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
							.sequence(ETokenType.LBRACK, ETokenType.RBRACK)
							.sequence(ETokenType.IDENTIFIER).group(1),
					// T[] v
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
							.sequence(ETokenType.IDENTIFIER).group(1)
							.sequence(ETokenType.LBRACK, ETokenType.RBRACK),
					// T... v
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
							.sequence(ETokenType.ELLIPSIS)
							.sequence(ETokenType.IDENTIFIER).group(1))
			.sequence(ETokenType.RPAREN);

	@Override
	protected boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph) {
		// The name check comes first because it is cheap; the signature pattern runs only for
		// methods named main.
		if (!controlFlowGraph.getMethodName().equals("main")) {
			return false;
		}

		// do not match the first parameter of non-static methods, in weird cases it is possible that the
		// CFG just starts with the first ShallowEntity regardless of it being a method or just any
		// other node in the CFG. Therefore we just look at the last parent.
		ShallowEntity methodEntity = CollectionUtils.getLast(controlFlowGraph.getEntities());

		TokenPatternMatch match = MAIN_METHOD_SIGNATURE_PATTERN.findFirstMatch(methodEntity.ownStartTokens());
		// Group 0 must be exactly "String", so a qualified java.lang.String does not match. Group
		// 1 is the parameter name in all three array forms.
		return match != null && match.groupString(0).equals("String") && match.groupString(1).equals(variable);
	}
}
