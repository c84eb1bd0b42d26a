/*
 * Builds the ordered list of false-positive filters for one dataflow analysis and source language,
 * and each call returns a fresh list. Dead-store and null-pointer requests each stack
 * language-specific filters first, then filters shared by a language family, then filters used for
 * every language. Configuration adds the identifier filter, the trivial values and the
 * template-method filters. The taint graph generator gets an empty list, and any other analysis
 * type fails an assertion.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnByAddressWriteWithoutOtherWriteFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnPointerParameterFilter;
import com.melnevo.index.dataflow.filters.c.NullPointerFindingOnStatementWithLambda;
import com.melnevo.index.dataflow.filters.c.NullUseInSizeofFilter;
import com.melnevo.index.dataflow.filters.c.ParameterAnnotatedAsUnusedFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterAnnotatedAsMaybeUnusedFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUsedInDisabledPreprocessorAlternativeFilter;
import com.melnevo.index.dataflow.filters.cs.CsCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTemplateMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableWithOutParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCastCheckDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCheckNullPointerFilter;
import com.melnevo.index.dataflow.filters.cs.MethodReturnTupleDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.StringConcatenationWithNullValue;
import com.melnevo.index.dataflow.filters.java.InstanceofNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.JavaDefaultMethodUnusedParameterFilter;
import com.melnevo.index.dataflow.filters.java.JavaMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaSuppressWarningsUnusedFilter;
import com.melnevo.index.dataflow.filters.java.JavaTemplateMethodDeadStoreFilter;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Creates filters based on configuration. */
public class DataflowFalsePositiveFilterFactory {

	/** Creates false-positive filters for the given analysis and language. */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysisType, ELanguage language,
			DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		switch (analysisType) {
		case DEAD_STORE:
			addDeadStoreFilters(language, config, filters);
			break;
		case NULL_POINTER:
			addNullPointerFilters(language, config, filters);
			break;
        // The taint graph generator uses no filters, so an empty list is returned.
        case TAINT_GRAPH_GENERATOR:
            break;
        // Any analysis type not listed here fails the assertion.
        default :
			CCSMAssert.fail("No filters configured for analysis " + analysisType.getClass());
		}
		return filters;
	}

	/**
	 * Adds the language filters first, then the optional identifier filter, then two null-check
	 * filters for all languages. A C# call with identifiers configured yields 3 + 1 + 2 = 6
	 * filters, and a Java call without them yields 1 + 2 = 3.
	 */
	private static void addNullPointerFilters(ELanguage language, DataflowConfigurationParameters config,
											  List<IFalsePositiveFilter> filters) {
		switch (language) {
		case CS:
			filters.add(new IsCheckNullPointerFilter());
			filters.add(new OutParameterInConditionFalsePositiveFilter());
			filters.add(new StringConcatenationWithNullValue());
			break;
		case JAVA:
			filters.add(new InstanceofNullPointerFilter());
			break;
		case CPP:
			filters.add(new NullUseInSizeofFilter());
			filters.add(new NullPointerFindingOnStatementWithLambda());
			break;
		// Other languages get only the filters added below the switch.
		default:
		}
		// With an empty set the identifier filter could never match, so it is left out.
		if (!config.getIdentifierBasedFilters().isEmpty()) {
			filters.add(new IdentifierBasedFalsePositiveFilter(config.getIdentifierBasedFilters()));
		}
		filters.add(new NullCheckBeforeDereferenceFilter());
		filters.add(new AssignmentInConditionFalsePositiveFilter());
	}

	/**
	 * Stacks the language filters, then the C-like filters for C++, Java and C#, then three
	 * filters for every language. Java with the unused-parameter flag off gives 4 + 3 + 3 = 10
	 * filters, C# gives 10 + 3 + 3 = 16, C++ gives 5 + 3 + 3 = 11 and ABAP gives 1 + 3 = 4.
	 */
	private static void addDeadStoreFilters(ELanguage language, DataflowConfigurationParameters config,
											List<IFalsePositiveFilter> filters) {
		switch (language) {
		case CS:
			filters.addAll(createCsFilters(config));
			break;
		case JAVA:
			filters.addAll(createJavaFilters(config));
			break;
		case CPP:
			filters.add(new DeadStoreOnPointerParameterFilter());
			filters.add(new DeadStoreOnByAddressWriteWithoutOtherWriteFilter());
			filters.add(new ParameterUsedInDisabledPreprocessorAlternativeFilter());
			filters.add(new ParameterAnnotatedAsUnusedFilter());
			filters.add(new ParameterAnnotatedAsMaybeUnusedFilter());
			break;
		// ABAP has no break and falls into the empty default, which adds nothing more.
		case ABAP:
			filters.add(new ReportWithFormsDeadStoreFilter());
		default:
		}
		// Runs after the language switch, so the C-like filters follow the language-specific ones
		// in the list.
		if (EnumSet.of(ELanguage.CPP, ELanguage.JAVA, ELanguage.CS).contains(language)) {
			filters.addAll(createClikeFilters());
		}

		// These three are added for every language, including ones with no case above; the trivial
		// values come from the configuration.
		filters.add(new TrivialValueDeadStoreFilter(config.getTrivialValues()));
		filters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
		filters.add(new TrivialVariableDefinitionDeadStoreFilter());
	}

	/**
	 * Returns a fresh list of the three filters shared by C++, Java and C#.
	 */
	private static Collection<IFalsePositiveFilter> createClikeFilters() {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		filters.add(new PrefixSelfModificationDeadStoreFilter());
		filters.add(new MultipleSelfModificationDeadStoreFilter());
		filters.add(new AssignmentInLambdaDeadStoreFilter());
		return filters;
	}

	private static Collection<IFalsePositiveFilter> createJavaFilters(DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		filters.add(new JavaMainMethodDeadStoreFilter());
		filters.add(new JavaOverwrittenMethodDeadStoreFilter());
		filters.add(new JavaSuppressWarningsUnusedFilter());
		filters.add(new JavaDefaultMethodUnusedParameterFilter());
		// The template-method filter is added only when unused static and private method
		// parameters are to be reported, which raises the Java count by one.
		if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			filters.add(new JavaTemplateMethodDeadStoreFilter());
		}

		return filters;
	}

	private static Collection<IFalsePositiveFilter> createCsFilters(DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		filters.add(new OutRefParameterDeadStoreFilter());
		filters.add(new IsCastCheckDeadStoreFilter());
		filters.add(new MethodReturnTupleDeadStoreFilter());
		filters.add(new CsMainMethodDeadStoreFilter());
		filters.add(new CsOverwrittenMethodDeadStoreFilter());
		filters.add(new CsEventHandlerDeadStoreFilter());
		filters.add(new CsCallbackParameterFilter());
		filters.add(new CsDelegateParameterFilter());
		filters.add(new CsValueAssignedToVariableDeadStoreFilter());
		filters.add(new CsValueAssignedToVariableWithOutParameterDeadStoreFilter());
		// Same rule as for Java: with the flag on, C# gets an eleventh language filter.
		if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			filters.add(new CsTemplateMethodDeadStoreFilter());
		}

		return filters;
	}
}
