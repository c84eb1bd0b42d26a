/*
 * Maps each supported report format to a parser constructor reference, held in a static EnumMap
 * that is filled once during class initialization. createParser looks up the format and calls the
 * stored supplier, so every call returns a new parser object. Callers such as
 * CompileCommandIntegrator then call init, parse and getInfos on that one object per report. A
 * format with no registered supplier fails at call time with an AssertionError, not at compile
 * time.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.astree.AstreeReportParser;
import com.melnevo.index.report.coverage.BullseyeReportParser;
import com.melnevo.index.report.coverage.CloverCoverageReportParser;
import com.melnevo.index.report.coverage.CoberturaReportParser;
import com.melnevo.index.report.coverage.CtcReportParser;
import com.melnevo.index.report.coverage.DotCoverReportParser;
import com.melnevo.index.report.coverage.GcovReportParser;
import com.melnevo.index.report.coverage.IecCoverageReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.JaCoCoReportParser;
import com.melnevo.index.report.coverage.LcovReportParser;
import com.melnevo.index.report.coverage.LlvmCoverageReportParser;
import com.melnevo.index.report.coverage.MsCoverageReportParser;
import com.melnevo.index.report.coverage.OpenCoverCoverageReportParser;
import com.melnevo.index.report.coverage.SapCoverageReportParser;
import com.melnevo.index.report.coverage.SimpleCoverageReportParser;
import com.melnevo.index.report.coverage.VsCoverageReportParser;
import com.melnevo.index.report.coverage.XcodeCoverageReportParser;
import com.melnevo.index.report.coverage.XrBaboonReportParser;
import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReportParser;
import com.melnevo.index.report.cppcheck.CppcheckReportParser;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.parser.CSCompilerWarningsParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.report.parser.CodeInspectorJsonParser;
import com.melnevo.index.report.parser.CompilationDatabaseReportParser;
import com.melnevo.index.report.parser.FindbugsReportParser;
import com.melnevo.index.report.parser.FxCopReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IssueCsvReportParser;
import com.melnevo.index.report.parser.ModelAdvisorReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.ParasoftCppTestReportParser;
import com.melnevo.index.report.parser.PyLintReportParser;
import com.melnevo.index.report.parser.SPCopReportParser;
import com.melnevo.index.report.roslyn.RoslynReportParser;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;
import com.melnevo.index.report.testexecution.mstest.MsTestReportParser;
import com.melnevo.index.report.testexecution.xunit.XUnitReportParser;

import java.util.EnumMap;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * Creates {@link IReportParser} instances for all supported {@link EReportFormat}s.
 */
public class ReportParserFactory {

	/** Factory map. */
	private static final EnumMap<EReportFormat, Supplier<IReportParser>> FACTORIES = new EnumMap<>(EReportFormat.class);
	static {
		// register all parsers here
		FACTORIES.put(EReportFormat.ASTREE, AstreeReportParser::new);

		// Entries store constructor references, not instances, so no parser is built here. A put
		// for a format that is already present would silently replace the earlier supplier, so
		// register each format only once.
		FACTORIES.put(EReportFormat.JACOCO, JaCoCoReportParser::new);
		FACTORIES.put(EReportFormat.COBERTURA, CoberturaReportParser::new);
		FACTORIES.put(EReportFormat.GCOV, GcovReportParser::new);
		FACTORIES.put(EReportFormat.LCOV, LcovReportParser::new);
		FACTORIES.put(EReportFormat.CTC, CtcReportParser::new);
		FACTORIES.put(EReportFormat.XR_BABOON, XrBaboonReportParser::new);
		FACTORIES.put(EReportFormat.MS_COVERAGE, MsCoverageReportParser::new);
		FACTORIES.put(EReportFormat.VS_COVERAGE, VsCoverageReportParser::new);
		FACTORIES.put(EReportFormat.DOT_COVER, DotCoverReportParser::new);
		FACTORIES.put(EReportFormat.ROSLYN, RoslynReportParser::new);
		FACTORIES.put(EReportFormat.SIMPLE, SimpleCoverageReportParser::new);

		// The grouping into blocks is only for reading; lookup goes by enum key, so Bullseye works
		// here even though its class is imported from the coverage package.
		FACTORIES.put(EReportFormat.CPPCHECK, CppcheckReportParser::new);
		FACTORIES.put(EReportFormat.PCLINT, PCLintReportParser::new);
		FACTORIES.put(EReportFormat.CLANG, ClangReportParser::new);
		FACTORIES.put(EReportFormat.PYLINT, PyLintReportParser::new);
		FACTORIES.put(EReportFormat.FINDBUGS, FindbugsReportParser::new);
		FACTORIES.put(EReportFormat.BULLSEYE, BullseyeReportParser::new);

		FACTORIES.put(EReportFormat.FXCOP, FxCopReportParser::new);
		FACTORIES.put(EReportFormat.SPCOP, SPCopReportParser::new);

		// Test execution report formats, each built by a parser from its own testexecution
		// subpackage.
		FACTORIES.put(EReportFormat.JUNIT, JUnitReportParser::new);
		FACTORIES.put(EReportFormat.XUNIT, XUnitReportParser::new);
		FACTORIES.put(EReportFormat.MS_TEST, MsTestReportParser::new);

		// Any EReportFormat constant that can reach createParser needs a line here. A new constant
		// without one still compiles and fails only when createParser is called with it.
		FACTORIES.put(EReportFormat.CS_COMPILER_WARNING, CSCompilerWarningsParser::new);
		FACTORIES.put(EReportFormat.ISSUE_CSV, IssueCsvReportParser::new);
		FACTORIES.put(EReportFormat.ISTANBUL, IstanbulJsonReportParser::new);
		FACTORIES.put(EReportFormat.MODEL_ADVISOR, ModelAdvisorReportParser::new);
		FACTORIES.put(EReportFormat.SAP_CODE_INSPECTOR, CodeInspectorJsonParser::new);
		FACTORIES.put(EReportFormat.SAP_COVERAGE, SapCoverageReportParser::new);
		FACTORIES.put(EReportFormat.TESTWISE_COVERAGE, TestwiseCoverageReportParser::new);
		FACTORIES.put(EReportFormat.XCODE, XcodeCoverageReportParser::new);
		FACTORIES.put(EReportFormat.CLOVER, CloverCoverageReportParser::new);
		FACTORIES.put(EReportFormat.OPEN_COVER, OpenCoverCoverageReportParser::new);
		FACTORIES.put(EReportFormat.IEC_COVERAGE, IecCoverageReportParser::new);
		FACTORIES.put(EReportFormat.LLVM, LlvmCoverageReportParser::new);

		// Generic formats use the parsers from the generic package, one for findings and one for
		// non-code metrics.
		FACTORIES.put(EReportFormat.GENERIC_FINDINGS, GenericExternalFindingsParser::new);
		FACTORIES.put(EReportFormat.GENERIC_NON_CODE, GenericNonCodeMetricsParser::new);

		FACTORIES.put(EReportFormat.PARASOFT_CPP_TEST, ParasoftCppTestReportParser::new);
		// CompileCommandIntegrator asks for a parser only for this format, after filtering the
		// report contents by it. It then reads ExternalAnalysisImportInfoCompilationCommand
		// entries from the parser.
		FACTORIES.put(EReportFormat.COMPILATION_DATABASE, CompilationDatabaseReportParser::new);
	}

	/** Create a {@link IReportParser} instance for the given report format. */
	public static IReportParser createParser(EReportFormat format) {
		// computeIfAbsent works here as a lookup that cannot insert. For a registered format it
		// returns the stored supplier, and get() builds the parser. For a missing format the
		// mapping function throws before any value is stored, so the map keeps only its static
		// entries.
		return FACTORIES.computeIfAbsent(format, f -> {
			// AssertionError is an Error, so a catch of ReportParserException or Exception does
			// not stop it. In CompileCommandIntegrator it reaches the Throwable catch, which
			// records a failure status and rethrows.
			throw new AssertionError("Missing factory for report format " + f);
		}).get();
	}
}
