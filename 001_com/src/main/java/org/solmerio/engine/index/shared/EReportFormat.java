package org.solmerio.engine.index.shared;

/** The formats of reports of external tools that can be uploaded. */
public enum EReportFormat {

	/** A findings report. */
	ASTREE,

	/** A coverage report. */
	JACOCO,

	/** A coverage report. */
	COBERTURA,

	/** A coverage report. */
	GCOV,

	/** A coverage report. */
	LCOV,

	/** A coverage report. */
	CTC,

	/** A coverage report. */
	XR_BABOON,

	/** A coverage report. */
	MS_COVERAGE,

	/** A coverage report. */
	VS_COVERAGE,

	/** A coverage report. */
	DOT_COVER,

	/** A coverage report. */
	ROSLYN,

	/** A coverage report. */
	SIMPLE,

	/** A findings report. */
	CPPCHECK,

	/** A findings report. */
	PCLINT,

	/** A findings report. */
	CLANG,

	/** A findings report. */
	PYLINT,

	/** A findings report. */
	FINDBUGS,

	/** A coverage report. */
	BULLSEYE,

	/** A findings report. */
	FXCOP,

	/** A findings report. */
	SPCOP,

	/** A test result report. */
	JUNIT,

	/** A test result report. */
	XUNIT,

	/** A test result report. */
	MS_TEST,

	/** Compiler warnings. */
	CS_COMPILER_WARNING,

	/** Issues as CSV. */
	ISSUE_CSV,

	/** A coverage report. */
	ISTANBUL,

	/** A findings report. */
	MODEL_ADVISOR,

	/** A findings report. */
	SAP_CODE_INSPECTOR,

	/** A coverage report. */
	SAP_COVERAGE,

	/** A coverage report. */
	TESTWISE_COVERAGE,

	/** A coverage report. */
	XCODE,

	/** A coverage report. */
	CLOVER,

	/** A coverage report. */
	OPEN_COVER,

	/** A coverage report. */
	IEC_COVERAGE,

	/** A coverage report. */
	LLVM,

	/** Findings in the generic format. */
	GENERIC_FINDINGS,

	/** Metrics of non-code artifacts in the generic format. */
	GENERIC_NON_CODE,

	/** A findings report. */
	PARASOFT_CPP_TEST,

	/** A compilation database (compile commands). */
	COMPILATION_DATABASE
}
