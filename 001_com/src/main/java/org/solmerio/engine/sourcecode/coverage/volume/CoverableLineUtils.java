package org.solmerio.engine.sourcecode.coverage.volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Determines the coverable lines of code. */
public class CoverableLineUtils {

	/**
	 * Returns the lines (1-based) of the entities that hold code: all lines with a token of an
	 * entity, except lines with only braces or semicolons. Of entities with nested entities (e.g.
	 * an if and its block) only their own tokens count, not those of the nested entities.
	 */
	public static Set<Integer> determineLinesFromEntities(ELanguage language, Collection<ShallowEntity> entities) {
		// A TreeSet returns the lines sorted and counts a line once when several entities have
		// tokens on it.
		Set<Integer> lines = new TreeSet<>();
		for (ShallowEntity entity : entities) {
			List<IToken> tokens = new ArrayList<>();
			// Here includedTokens would also hold the tokens of nested entities, so only own
			// tokens are taken. Nested entities add their lines only if they are in the collection
			// themselves.
			if (entity.hasChildren()) {
				for (List<IToken> ownTokens : entity.ownTokens()) {
					tokens.addAll(ownTokens);
				}
			} else {
				tokens.addAll(entity.includedTokens());
			}
			for (IToken token : tokens) {
				if (!isStructuralToken(token)) {
					lines.add(token.getLineNumber() + 1);
				}
			}
		}
		return lines;
	}

	/** Returns whether the token only structures code (braces, semicolons). */
	private static boolean isStructuralToken(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.LBRACE || type == ETokenType.RBRACE || type == ETokenType.SEMICOLON;
	}
}
