package org.solmerio.engine.sourcecode.coverage.volume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Determines which statements can be covered by tests, i.e. hold executable code. */
public class CoverableStatementUtils {

	/** (Lower-case) subtypes of statements that hold no executable code of their own. */
	private static final Set<String> NON_COVERABLE_SUBTYPES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("else", "try", "finally", "empty statement", "label")));

	/**
	 * Returns the statements without those that hold no executable code: else, try and finally
	 * parts, labels, empty statements and statements of only braces or semicolons.
	 */
	public static Collection<ShallowEntity> filterNonCoverableStatements(Collection<ShallowEntity> statements) {
		// The input order is kept.
		List<ShallowEntity> coverable = new ArrayList<>();
		for (ShallowEntity statement : statements) {
			if (isCoverable(statement)) {
				coverable.add(statement);
			}
		}
		return coverable;
	}

	/** Returns whether the statement holds executable code. */
	private static boolean isCoverable(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		// A null subtype is not rejected here and falls through to the token check.
		if (subtype != null && NON_COVERABLE_SUBTYPES.contains(subtype.toLowerCase(Locale.ENGLISH))) {
			return false;
		}
		// Only the own start tokens decide. A statement whose start tokens are all braces or
		// semicolons, such as a lone "{" or ";", or that has no start tokens, is not coverable.
		for (IToken token : statement.ownStartTokens()) {
			ETokenType type = token.getType();
			if (type != ETokenType.LBRACE && type != ETokenType.RBRACE && type != ETokenType.SEMICOLON) {
				return true;
			}
		}
		return false;
	}
}
