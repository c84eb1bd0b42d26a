/*
 * Detects the argument array parameter of a C# Main method so the base class can filter dead-store
 * findings about it. The signature pattern allows an access modifier before and after static, then
 * requires void or int, the name and "(". It optionally captures the name after "string[]" as
 * group 0, then requires ")".
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.MainMethodDeadStoreFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Filters false finding about the main method parameters. */
public class CsMainMethodDeadStoreFilter extends MainMethodDeadStoreFilterBase {

	/** Matches the main method signature tokens. */
	private static final TokenPattern MAIN_METHOD_SIGNATURE_PATTERN = new TokenPattern()
			.optional(EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.PROTECTED))
			.sequence(ETokenType.STATIC)
			.optional(EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.PROTECTED))
			.alternative(ETokenType.VOID, ETokenType.INT)
			.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN)
			.optional(new TokenPattern()
					.sequence(ETokenType.STRING)
					.sequence(ETokenType.LBRACK, ETokenType.RBRACK)
					.sequence(ETokenType.IDENTIFIER)
					.group(0))
			.sequence(ETokenType.RPAREN);

	@Override
	protected boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph) {
		// The name must be exactly "Main"; "main" is not accepted.
		if (!controlFlowGraph.getMethodName()
				.equals("Main")) {
			return false;
		}

		// The last entity of the graph holds the signature that is matched.
		ShallowEntity methodEntity = CollectionUtils.getLast(controlFlowGraph.getEntities());
		TokenPatternMatch match = MAIN_METHOD_SIGNATURE_PATTERN.findFirstMatch(methodEntity.ownStartTokens());
		// Since the return type must be void or int, "static async Task Main(string[] args)"
		// yields no match and nothing is filtered.
		return match != null && match.groupString(0).equals(variable);
	}
}
