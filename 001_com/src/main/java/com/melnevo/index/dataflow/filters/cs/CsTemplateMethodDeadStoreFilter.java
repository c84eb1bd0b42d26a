/*
 * Treats a C# method as overridable, so that the base class filters findings on its arguments,
 * unless the method is static, private or a constructor. All checks look only at the own start
 * tokens of the graph's last entity.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Filters false finding about the method arguments in a template method. */
public class CsTemplateMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/** Matches constructors tokens. */
	private static final TokenPattern CONSTRUCTOR_PATTERN = new TokenPattern()
			.beginningOfStream()
			.repeated(EnumSet.of(ETokenType.INTERNAL, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.PRIVATE))
			.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN);

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph cfg) {
		ShallowEntity methodEntity = CollectionUtils.getLast(cfg.getEntities());

		List<IToken> tokens = methodEntity.ownStartTokens();

		// static or private anywhere in the header rules the method out.
		if (TokenStreamUtils.containsAny(tokens, ETokenType.STATIC, ETokenType.PRIVATE)) {
			return false;
		}

		// The pattern must start at the first token: access modifiers, then an identifier and "(";
		// "public Foo(int x)" matches, while "public void Foo(int x)" does not, as void
		// intervenes.
		if (CONSTRUCTOR_PATTERN.matchesAnywhere(tokens)) {
			return false;
		}

		if (TokenStreamUtils.containsAny(tokens, ETokenType.VIRTUAL)) {
			// For example "protected virtual void Run(int x)" passes both earlier checks and
			// returns true here.
			return true;
		}

		// all other methods are treated as overwritable as well
		return true;
	}

}
