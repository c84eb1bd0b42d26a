/*
 * Flags catch clauses in Java, C# and Objective-C whose caught type is not a generic exception
 * class, so that specific catches are listed for audit. The base class supplies the caught class
 * name as an Optional. createFindingForException decides from that name whether a finding is
 * raised, and getFindingMessage builds the finding text from the same name.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.clike.CatchExceptionCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

/**
 * Reveals all specific exceptions which are catched for audit purposes.
 * 
 * @see CatchExceptionCheckBase
 */
@Check(name = "Catch of specific exception", description = CatchSpecificExceptionCheck.FINDING_DESCRIPTION,
		groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.JAVA,
				ELanguage.CS,
				ELanguage.OBJECTIVE_C },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchSpecificExceptionCheck extends CatchExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(Optional<String> className) throws CheckException {
		// An empty Optional gives no class name to classify, so no finding is raised.
		if (!className.isPresent()) {
			return false;
		}
		// The analysed language selects which parser judges the name, and its answer is negated so
		// that only non-generic names produce a finding.
		switch (context.getLanguage()) {
		case JAVA:
			return !LanguageFeatureParser.JAVA.isGenericExceptionClass(className.get());
		case CS:
			return !LanguageFeatureParser.CS.isGenericExceptionClass(className.get());
		case OBJECTIVE_C:
			return !LanguageFeatureParser.OBJECTIVE_C.isGenericExceptionClass(className.get());
		default:
			// A language outside the three declared in the annotation ends the check with a
			// CheckException.
			throw new CheckException("Unsupported Language in CatchHighLevelEXceptionCheck: " + context.getLanguage());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(Optional<String> className) {
		return "Catch clause catches specific exception `" + className.get() + "`";
	}

	/** Finding description. */
	protected static final String FINDING_DESCRIPTION =
			"Reveals all specific exceptions which are catched for audit purposes. ";
}
