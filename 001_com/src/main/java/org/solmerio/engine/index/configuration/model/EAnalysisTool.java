package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Tools whose findings, metrics or coverage a project can take into account. */
public enum EAnalysisTool {

	/** The server's own analyses. */
	MELNEVO("Melnevo", true, EnumSet.allOf(ELanguage.class)),

	/** FindBugs/SpotBugs reports. */
	FINDBUGS("FindBugs", false, EnumSet.of(ELanguage.JAVA)),

	/** StyleCop run on the server. */
	STYLECOP("StyleCop", false, EnumSet.of(ELanguage.CS)),

	/** Clang static analyzer reports. */
	CLANG("Clang", false, EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_C)),

	/** Clang-Tidy run on the server. */
	CLANG_TIDY("Clang-Tidy", false, EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_C)),

	/** SonarLint run on the server. */
	SONAR_LINT("SonarLint", false, EnumSet.of(ELanguage.JAVA)),

	/** PC-lint reports. */
	PC_LINT("PC-lint", false, EnumSet.of(ELanguage.CPP)),

	/** FxCop reports. */
	FXCOP("FxCop", false, EnumSet.of(ELanguage.CS)),

	/** SPCop reports. */
	SPCOP("SPCop", false, EnumSet.of(ELanguage.CS)),

	/** C# compiler warnings. */
	CS_COMPILER("C# Compiler", false, EnumSet.of(ELanguage.CS)),

	/** Pylint reports. */
	PYLINT("Pylint", false, EnumSet.of(ELanguage.PYTHON)),

	/** ABAP Code Inspector results. */
	CODE_INSPECTOR("Code Inspector", false, EnumSet.of(ELanguage.ABAP)),

	/** ESLint run on the server. */
	ESLINT("ESLint", false, EnumSet.of(ELanguage.JAVASCRIPT)),

	/** TSLint run on the server. */
	TSLINT("TSLint", false, EnumSet.of(ELanguage.JAVASCRIPT)),

	/** abaplint run on the server. */
	ABAPLINT("abaplint", false, EnumSet.of(ELanguage.ABAP)),

	/** Custom metrics uploaded from outside. */
	CUSTOM_METRICS("Custom Metrics", false, EnumSet.allOf(ELanguage.class)),

	/** Cppcheck reports. */
	CPPCHECK("Cppcheck", false, EnumSet.of(ELanguage.CPP)),

	/** Astrée reports. */
	ASTREE("Astree", false, EnumSet.of(ELanguage.CPP)),

	/** Simulink Model Advisor reports. */
	MODEL_ADVISOR("Model Advisor", false, EnumSet.of(ELanguage.SIMULINK)),

	/** Roslyn analyzers run through the Roslyn Analyzer Executor. */
	RAEX("RAEX", false, EnumSet.of(ELanguage.CS)),

	/** Roslyn analyzer reports (SARIF). */
	ROSLYN("Roslyn", false, EnumSet.of(ELanguage.CS, ELanguage.VB)),

	/** Parasoft C/C++test reports. */
	PARASOFT_CPP_TEST("Parasoft C/C++test", false, EnumSet.of(ELanguage.CPP)),

	/** Findings of any tool uploaded in the generic format. */
	CUSTOM("Custom Findings", false, EnumSet.allOf(ELanguage.class)),

	/** Testwise coverage from a profiler. */
	PROFILER_COVERAGE("Profiler Coverage", false, EnumSet.allOf(ELanguage.class)),

	/** PL/SQL hierarchical profiler output. */
	PLSQL_HPROF("PL/SQL HProf", false, EnumSet.of(ELanguage.PLSQL)),

	/** Testwell CTC++ coverage. */
	CTC_TESTCOVERAGE("CTC++", false, EnumSet.of(ELanguage.CPP)),

	/** Bullseye coverage. */
	BULLSEYE_TESTCOVERAGE("Bullseye", false, EnumSet.of(ELanguage.CPP)),

	/** JaCoCo coverage. */
	JACOCO("JaCoCo", false, EnumSet.of(ELanguage.JAVA, ELanguage.KOTLIN, ELanguage.GROOVY)),

	/** Cobertura coverage. */
	COBERTURA("Cobertura", false, EnumSet.of(ELanguage.JAVA, ELanguage.PYTHON, ELanguage.JAVASCRIPT)),

	/** gcov coverage. */
	GCOV("gcov", false, EnumSet.of(ELanguage.CPP)),

	/** LCOV coverage. */
	LCOV("LCOV", false, EnumSet.of(ELanguage.CPP, ELanguage.JAVASCRIPT));

	/** Tools whose findings are described by uploaded finding descriptions rather than a tool configuration. */
	public static final List<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = Collections
			.unmodifiableList(List.of(CUSTOM, ROSLYN, PARASOFT_CPP_TEST));

	/** The name shown to the user. */
	private final String name;

	/** Whether the tool is part of a new default analysis profile. */
	private final boolean enabledByDefault;

	/** The languages the tool analyses. */
	private final Set<ELanguage> languages;

	/** Constructor. */
	EAnalysisTool(String name, boolean enabledByDefault, Set<ELanguage> languages) {
		this.name = name;
		this.enabledByDefault = enabledByDefault;
		// The set is stored as passed. Tools built with allOf cover every ELanguage constant,
		// including ones added later.
		this.languages = languages;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #enabledByDefault */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	/** @see #languages */
	public Set<ELanguage> getLanguages() {
		// Read-only view, because the enum constant is shared by all users; a change through the
		// getter would alter the tool for everyone.
		return Collections.unmodifiableSet(languages);
	}

	/** Returns whether the tool analyses the file of the given path, judged by the language of its extension. */
	public boolean supportsAnalysisForPath(String path) {
		// A path whose extension maps to no language gives null, so the result is false even for
		// tools that cover all languages.
		ELanguage language = ELanguage.fromPath(path);
		return language != null && languages.contains(language);
	}

	/** Returns the tools that analyse the given language. */
	public static List<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// A new list on each call, so callers may change it. It is in declaration order and empty
		// if no tool fits. The all-language tools (MELNEVO, CUSTOM_METRICS, CUSTOM,
		// PROFILER_COVERAGE) are always in it for a non-null language.
		List<EAnalysisTool> result = new ArrayList<>();
		for (EAnalysisTool tool : values()) {
			if (tool.languages.contains(language)) {
				result.add(tool);
			}
		}
		return result;
	}
}
