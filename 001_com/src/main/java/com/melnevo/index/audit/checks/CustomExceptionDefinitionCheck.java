/*
 * Finds type declarations that inherit from a class whose simple name looks like an exception, and
 * reports each one for audit. The XPath selects type entities, and processTokens runs the finding
 * pattern over their tokens. For every match, the final identifier of the base class name is
 * tested by isExceptionClassName. A finding spans from the entity's first token to that base class
 * token, and its message names only the simple class name.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.base.EntityTokenPatternCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Reveals a custom exception definition for audit purposes.
 */
@Check(name = CustomExceptionDefinitionCheck.CHECK_NAME, description = CustomExceptionDefinitionCheck.DESCRIPTION,
		groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.VB,
				ELanguage.CS,
				ELanguage.JAVA, },

		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CustomExceptionDefinitionCheck extends EntityTokenPatternCheckBase {

	/** Check name. */
	public static final String CHECK_NAME = "Custom Exception Definition.";

	/** Check description */
	protected static final String DESCRIPTION = "Reveals a custom exception definition for audit purposes.";

	/** Message prefix. */
	public static final String MESSAGE_PREFIX = "Custom Exception Definition which inherits from: ";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//TYPE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			// The last grouped token is the final identifier of the base name; for 'class Foo
			// extends java.io.IOException' it is IOException, the simple name that gets tested.
			List<IToken> matchedTokens = match.groupTokens(GROUP_NAME);
			IToken baseClassToken = CollectionUtils.getLast(matchedTokens);
			// The null check skips a match whose group yields no last token.
			if (baseClassToken != null && isExceptionClassName(baseClassToken)) {
				createFinding(getFindingMessage(Collections.singletonList(baseClassToken)), tokens.get(0),
						baseClassToken);
			}
		}
	}

	/** Checks if token is a valid Exception name. */
	private static boolean isExceptionClassName(IToken token) {
		// A suffix test, so MyError and SQLException match while ExceptionHandler does not;
		// Throwable must match exactly.
		return token.getText().endsWith("Exception") || token.getText().endsWith("Error")
				|| token.getText().equals("Throwable");
	}

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		// Matches the Java extends keyword, the C# colon and VB Inherits, followed by a base class
		// name that may be dotted with any number of dot-identifier pairs; the result is marked as
		// group GROUP_NAME.
		return new TokenPattern().sequence(ETokenType.CLASS, ETokenType.IDENTIFIER)
				.alternative(ETokenType.EXTENDS, ETokenType.COLON, ETokenType.INHERITS)
				.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
				.group(GROUP_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		return MESSAGE_PREFIX + tokens.stream().map(IToken::getText).collect(Collectors.joining(", "));
	}

	/** Group name used to identify the base class name in the pattern */
	private static final int GROUP_NAME = 0;

}
