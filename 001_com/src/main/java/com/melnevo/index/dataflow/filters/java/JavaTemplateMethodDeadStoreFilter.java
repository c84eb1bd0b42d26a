/*
 * Tells the dead store analysis which methods a subclass could override. A method counts as
 * overridable unless its header tokens contain `static` or `private`, or it looks like a
 * constructor.
 */
package com.melnevo.index.dataflow.filters.java;

import static eu.cqse.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.cqse.check.framework.scanner.ETokenType.LPAREN;
import static eu.cqse.check.framework.scanner.ETokenType.PRIVATE;
import static eu.cqse.check.framework.scanner.ETokenType.PROTECTED;
import static eu.cqse.check.framework.scanner.ETokenType.PUBLIC;
import static eu.cqse.check.framework.scanner.ETokenType.STATIC;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filter false positive dead store findings for typical Template Method methods, i.e. methods that are neither static,
 * private nor constructors and may therefore be overridden in a subclass.
 */
public class JavaTemplateMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/**
	 * Anchored at the stream start, this matches any access modifiers followed directly by a name
	 * and an opening parenthesis. For example, `public Foo(` matches, while `public String foo(`
	 * does not, because `String` is followed by another identifier.
	 */
	private static final TokenPattern CONSTRUCTOR_PATTERN = new TokenPattern().beginningOfStream()
			.repeated(EnumSet.of(PROTECTED, PUBLIC, PRIVATE)).sequence(IDENTIFIER, LPAREN);

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph cfg) {
		// The last entity of the graph is taken as the method whose header tokens are inspected.
		ShallowEntity methodEntity = CollectionUtils.getLast(cfg.getEntities());
		List<IToken> tokens = methodEntity.ownStartTokens();
		if (TokenStreamUtils.containsAny(tokens, STATIC, PRIVATE)) {
			return false;
		}

		// The static and private test comes first, so only non-static, non-private headers reach
		// the constructor check.
		if (CONSTRUCTOR_PATTERN.matchesAnywhere(tokens)) {
			return false;
		}

		return true;
	}
}
