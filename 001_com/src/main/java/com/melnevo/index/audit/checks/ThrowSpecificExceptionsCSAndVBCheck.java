/*
 * Flags throw statements in C# and VB code whose exception class is not generic, alongside a
 * separate check that reports the generic ones. The base class extracts the thrown class name and
 * asks createFindingForException. skipMethod never excludes a method, so every method is examined.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.base.ThrowExceptionCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Reveals any thrown exception which is not a generic exception.
 */
@Check(name = "Throw of specific exception in CS and VB",
		description = ThrowSpecificExceptionsCSAndVBCheck.FINDING_DESCRIPTION, groupName = "Exception Handling",
		defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.CS,
				ELanguage.VB },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowSpecificExceptionsCSAndVBCheck extends ThrowExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The same fixed text is returned for every finding, and the tokens are not used.
		return "Throw of specific exception ";
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(List<IToken> tokens, String exceptionClassName) {
		// The C# parser's set of generic exception classes decides for both C# and VB files, and
		// the token list is ignored.
		return !LanguageFeatureParser.CS.isGenericExceptionClass(exceptionClassName);
	}

	/** Finding description. */
	protected static final String FINDING_DESCRIPTION =
			"Reveals any thrown exception for audit purposes except of generic ones -- these are already revealed by "
					+ "another check.";

}
