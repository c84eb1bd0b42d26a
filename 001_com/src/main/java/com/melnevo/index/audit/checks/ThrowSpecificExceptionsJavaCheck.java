/*
 * Flags Java throw statements whose exception class is not generic, except inside methods that
 * carry an annotation from a configurable filter. initialize normalises the configured annotation
 * names once. skipMethod then compares those names with each method's annotations, and
 * createFindingForException decides for each thrown class name through the Java parser.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.base.ThrowExceptionCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.option.CheckOption;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reveals any thrown exception which is not a generic exception.
 */
@Check(name = "Throw of specific exception in Java",
		description = ThrowSpecificExceptionsJavaCheck.FINDING_DESCRIPTION, groupName = "Exception Handling",
		defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowSpecificExceptionsJavaCheck extends ThrowExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		return "Throw of specific exception ";
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Each entry is trimmed and a leading @ is stripped, so ' @Test' and 'Test' both become
		// 'Test', and the default set becomes Override and Test. This must run before skipMethod,
		// otherwise the filter would still hold the raw entries.
		filteredMethodAnnotations = filteredMethodAnnotations.stream().map(annotationName -> annotationName.trim())
				.map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(entity);
		// A method with any annotation whose name is in the filter is skipped entirely, so throws
		// inside it raise no findings.
		if (annotations.stream().map(ShallowEntity::getName).anyMatch(filteredMethodAnnotations::contains)) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(List<IToken> tokens, String exceptionClassName) {
		// Only names that the Java parser does not treat as generic produce a finding.
		return !LanguageFeatureParser.JAVA.isGenericExceptionClass(exceptionClassName);
	}

	/** Finding description. */
	protected static final String FINDING_DESCRIPTION =
			"Reveals any thrown exception for audit purposes except of generic ones -- these are already revealed by "
					+ "another check.";

	/** Method annotations which allow to disable the check */
	@CheckOption(name = "Throw of specific exception: Method annotation filter",
			description = "The check will be disabled if the method is "
					+ "annotated with one of these annotations (comma-separated list).")
	private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");

}
