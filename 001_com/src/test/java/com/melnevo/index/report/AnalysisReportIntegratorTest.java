/*
 * Checks which reports AnalysisReportIntegrator stores in ParsedReportIndex and what it reads from
 * them. Each test fills the shared reports map, and for coverage the token element index, through
 * addReport and addSource, then calls integrate. integrate builds in-memory indexes, hands the
 * integrator every report key as added, runs process and asserts that the first processing step
 * succeeded. findings and lineCoverage turn the stored import infos into strings or a single
 * coverage. A report that cannot be parsed is missing from getAllKeys, so each key assertion shows
 * what was kept and what was skipped.
 */
package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Integrates reports written by real tools (cut down to a few entries) with one malformed report of each format,
 * which is skipped while the others are integrated.
 */
class AnalysisReportIntegratorTest {

	/** Token elements of the files the reports name. */
	private final TokenElementIndex tokenElementIndex = new TokenElementIndex(new InMemoryStore());

	/** The uniform paths of the files the reports may name. */
	private final List<String> uniformPaths = new ArrayList<>();

	/** Reports by path, in the order of their keys. */
	private final Map<String, ReportContent> reports = new TreeMap<>();

	/**
	 * Findings of pylint and clang (plist) are read with their lines and messages; one of a SpotBugs plug-in's rule
	 * is named by its rule id.
	 */
	@Test
	void findingReports() throws Exception {
		addReport("pylint.txt", EReportFormat.PYLINT, """
				************* Module a
				{messageId: "C0114", line: 1, message: "Missing module docstring", absolutePath: "/tmp/py/a.py", messageName: "missing-module-docstring"}
				{messageId: "C0103", line: 4, message: "Function name "f" doesn't conform to snake_case naming style", absolutePath: "/tmp/py/a.py", messageName: "invalid-name"}
				""");
		// The record is cut off before its closing brace, and the expected keys below leave this
		// report out.
		addReport("pylint-bad.txt", EReportFormat.PYLINT, "{messageId: \"C0114\", line: 1\n");
		// The location's file 0 indexes the files array, giving "a.c". The expected message shows
		// the &apos; entity read back as a quote.
		addReport("clang.plist", EReportFormat.CLANG, """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE plist PUBLIC "-//Apple Computer//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
				<plist version="1.0"><dict>
				 <key>clang_version</key><string>Debian clang version 14.0.6</string>
				 <key>diagnostics</key><array><dict>
				  <key>description</key><string>Value stored to &apos;x&apos; is never read</string>
				  <key>category</key><string>Unused code</string>
				  <key>location</key><dict><key>line</key><integer>4</integer><key>col</key><integer>3</integer>
				   <key>file</key><integer>0</integer></dict>
				  <key>ExecutedLines</key><dict><key>0</key><array><integer>4</integer></array></dict>
				 </dict></array>
				 <key>files</key><array><string>a.c</string></array>
				</dict></plist>
				""");
		// The document ends inside the files array, so this report is left out of the expected
		// keys.
		addReport("clang-bad.plist", EReportFormat.CLANG, "<plist><dict><key>files</key><array>");
		// The bug carries two SourceLine elements, one for the class spanning 1-9 and one for the
		// bug at 5-5. The expected finding uses only the 5-5 range and the type as its message.
		addReport("spotbugs.xml", EReportFormat.FINDBUGS, """
				<BugCollection version="4.8.6"><BugInstance type="SQL_INJECTION_JDBC" priority="1" category="SECURITY">
				  <Class classname="a.B"><SourceLine classname="a.B" start="1" end="9" sourcepath="a/B.java"/></Class>
				  <SourceLine classname="a.B" start="5" end="5" sourcepath="a/B.java"/>
				</BugInstance></BugCollection>
				""");

		// integrate indexes each path under its lower-cased file name, for example "src/a/B.java"
		// under "b.java".
		uniformPaths.addAll(List.of("src/a.py", "src/a.c", "src/a/B.java"));
		ParsedReportIndex parsed = integrate();

		// The keys come back sorted, as the TreeMap fed them, and the two cut-off reports are
		// absent.
		assertEquals(List.of("clang.plist", "pylint.txt", "spotbugs.xml"), parsed.getAllKeys());
		// getLocationString has the form path:start-end, followed here by a space and the message.
		assertEquals(List.of("src/a/B.java:5-5 SQL_INJECTION_JDBC"), findings(parsed.getValue("spotbugs.xml")));
		assertEquals(List.of("src/a.c:4-4 Value stored to 'x' is never read"), findings(parsed.getValue("clang.plist")));
		// The two findings keep report order, and the "*** Module a" header line yields none.
		assertEquals(List.of("src/a.py:1-1 Missing module docstring",
				"src/a.py:4-4 Function name \"f\" doesn't conform to snake_case naming style"),
				findings(parsed.getValue("pylint.txt")));
	}

	/** A clean run of PC-lint or FlexeLint, naming no finding, is integrated. */
	@Test
	void cleanPcLintReports() throws Exception {
		// The root elements differ between the two reports, and neither holds a child.
		addReport("pclint.xml", EReportFormat.PCLINT, "<doc></doc>");
		addReport("flexelint.xml", EReportFormat.PCLINT, "<results></results>");

		// Both empty reports are kept, so a run with no findings still counts as parsed.
		assertEquals(List.of("flexelint.xml", "pclint.xml"), integrate().getAllKeys());
	}

	/** A Model Advisor report whose title holds a single quote is integrated, though no model is read from it. */
	@Test
	void modelAdvisorTitleWithOneQuote() throws Exception {
		// The single quote in the title is the only unusual content. The body is empty.
		addReport("advisor.html", EReportFormat.MODEL_ADVISOR,
				"<html><head><title>Model Advisor Report - Bob's run</title></head><body></body></html>");

		assertEquals(List.of("advisor.html"), integrate().getAllKeys());
	}

	/**
	 * Line coverage of nyc's Cobertura report counts the lines of the classes, not those of their methods; that of
	 * XR.Baboon counts statements, not the braces of their bodies. A test of testwise coverage may lack a source path.
	 */
	@Test
	void coverageReports() throws Exception {
		// The lines are 1 "function add", 2 "return a + b", 5 "function unused", 6 "if (x)", 7
		// "return 1", 9 "return 2" and 12 "console.log"; the rest are braces or blank.
		addSource("src/a.js", ELanguage.JAVASCRIPT, "function add(a, b) {\n  return a + b;\n}\n\nfunction unused(x) {\n"
				+ "  if (x) {\n    return 1;\n  }\n  return 2;\n}\n\nconsole.log(add(1, 2));\n");
		addReport("nyc.xml", EReportFormat.COBERTURA, """
				<?xml version="1.0" ?>
				<!DOCTYPE coverage SYSTEM "http://cobertura.sourceforge.net/xml/coverage-04.dtd">
				<coverage lines-valid="5" lines-covered="2"><packages><package name="main"><classes>
				  <class name="a.js" filename="a.js"><methods>
				    <method name="add" hits="1" signature="()V"><lines><line number="1" hits="1"/></lines></method>
				    <method name="unused" hits="0" signature="()V"><lines><line number="5" hits="0"/></lines></method>
				  </methods><lines>
				    <line number="2" hits="1" branch="false"/>
				    <line number="6" hits="0" branch="true" condition-coverage="0% (0/2)"/>
				    <line number="7" hits="0" branch="false"/>
				    <line number="9" hits="0" branch="false"/>
				    <line number="12" hits="1" branch="false"/>
				  </lines></class></classes></package></packages></coverage>
				""");
		// The line number "x" is not numeric and no element is closed.
		addReport("nyc-bad.xml", EReportFormat.COBERTURA, "<coverage><class filename=\"a.js\"><line number=\"x\" hits=\"1\"/>");
		// The lines are 3 "void F", 5 "if (x)", 6 "{", 7 "G();", and the rest braces.
		addSource("src/A.cs", ELanguage.CS, "class A\n{\n  void F(bool x)\n  {\n    if (x)\n    {\n      G();\n    }\n  }\n}\n");
		addReport("xr.xml", EReportFormat.XR_BABOON, """
				<coverage><assembly name="A"><method assembly="A" fullname="A::F" sourcefile="A.cs">
				  <code line="5" column="5" hits="1"/><code line="6" column="5" hits="1"/><code line="7" column="7" hits="0"/>
				</method></assembly></coverage>
				""");
		// The method element is never closed.
		addReport("xr-bad.xml", EReportFormat.XR_BABOON, "<coverage><method sourcefile=\"A.cs\">");
		addReport("testwise.json", EReportFormat.TESTWISE_COVERAGE, "{\"tests\": [{\"uniformPath\": \"T\", "
				+ "\"paths\": [{\"path\": \"src\", \"files\": [{\"fileName\": \"A.cs\", \"coveredLines\": \"5-7\"}]}]}]}");

		ParsedReportIndex parsed = integrate();

		// The testwise report is kept, and all three cut-off coverage reports are gone.
		assertEquals(List.of("nyc.xml", "testwise.json", "xr.xml"), parsed.getAllKeys());
		// Fails unless the report produced exactly one line coverage info.
		LineCoverageInfo nyc = lineCoverage(parsed.getValue("nyc.xml"));
		assertEquals(Set.of(2, 12), nyc.getFullyCoveredLines());
		assertEquals(Set.of(6, 7, 9), nyc.getUncoveredLines());
		LineCoverageInfo xr = lineCoverage(parsed.getValue("xr.xml"));
		assertEquals(Set.of(5), xr.getFullyCoveredLines());
		assertEquals(Set.of(7), xr.getUncoveredLines());
	}

	/** Adds a source file that the reports may name. */
	private void addSource(String uniformPath, ELanguage language, String content) throws Exception {
		// The token element is stored under the same uniform path that the reports resolve to, in
		// the index the integrator gets.
		tokenElementIndex.setValue(uniformPath,
				TokenElementInfo.createWithLocalPreprocessing(uniformPath, language, content));
		// This path is also registered for the lookup built in integrate.
		uniformPaths.add(uniformPath);
	}

	/** Adds a report to integrate. */
	private void addReport(String path, EReportFormat format, String content) {
		// Every report uses partition "partition". Adding the same path twice replaces the earlier
		// report.
		reports.put(path, new ReportContent(format, content, "partition"));
	}

	/** Runs the integrator on the added reports and returns its result. */
	private ParsedReportIndex integrate() throws Exception {
		// A fresh lookup is built on each call from every path added so far.
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		for (String uniformPath : uniformPaths) {
			// The key is the lower-cased file name mapped to a one-path list. Two paths with the
			// same name would leave only the last one.
			pathLookupIndex.setValue(uniformPath.substring(uniformPath.lastIndexOf('/') + 1).toLowerCase(),
					new ArrayList<>(List.of(uniformPath)));
		}
		ReportContentIndex reportContentIndex = new ReportContentIndex(new InMemoryStore());
		List<StorageKey> keys = new ArrayList<>();
		// The reports run in key order, so the content index and the key list stay aligned.
		for (Map.Entry<String, ReportContent> report : reports.entrySet()) {
			reportContentIndex.setValue(report.getKey(), report.getValue());
			keys.add(new StorageKey(report.getKey()));
		}
		AnalysisReportIntegrator integrator = new AnalysisReportIntegrator();
		// The commit is branch "main" at time 1000. Its status is read back after processing.
		integrator.commit = new CommitDescriptor("main", 1000);
		integrator.pathLookupIndex = pathLookupIndex;
		// Apart from the path lookup, token and report content indexes, every index starts empty.
		integrator.typeIndex = new TypeIndex(new InMemoryStore());
		integrator.tokenElementIndex = tokenElementIndex;
		integrator.binaryElementIndex = new BinaryElementIndex(new InMemoryStore());
		integrator.mappingIndex = new AbapScovMethodMappingIndex(new InMemoryStore());
		integrator.externalFindingsGroupDescriptionIndex = new ExternalFindingsGroupDescriptionIndex(new InMemoryStore());
		integrator.parsedReportIndex = new ParsedReportIndex(new InMemoryStore());
		integrator.usageCountIndex = new MethodUsageCountIndex(new InMemoryStore());
		integrator.simulinkModelInfoIndex = new SimulinkModelInfoIndex(new InMemoryStore());
		integrator.statusIndex = new ExternalAnalysisStatusIndex(new InMemoryStore());
		// All report keys go in the delta's first list and its second list is empty. The second
		// content index is also empty.
		integrator.setReportContent(reportContentIndex, new ReportContentIndex(new InMemoryStore()), new KeyDelta(keys, List.of()));
		integrator.process();
		// Requires the first processing step to succeed, so skipped reports must not fail the run.
		assertTrue(integrator.statusIndex.getStatus(integrator.commit).getProcessingSteps().get(0).isSuccessful());
		return integrator.parsedReportIndex;
	}

	/** Returns the only line coverage of the infos. */
	private static LineCoverageInfo lineCoverage(ExternalAnalysisImportInfos infos) {
		// Only the line coverage infos are kept; findings or other infos are ignored.
		List<ExternalAnalysisImportInfoLineCoverage> coverages = infos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class);
		// Exactly one coverage is required, so get(0) is that coverage.
		assertEquals(1, coverages.size());
		return coverages.get(0).getData();
	}

	/** Returns location and message of each finding. */
	private static List<String> findings(ExternalAnalysisImportInfos infos) {
		List<String> result = new ArrayList<>();
		// Findings of all finding infos are joined in stored order. Infos of other types add
		// nothing, and an empty list results if none exist.
		infos.filterByType(ExternalAnalysisImportInfoFindings.class).forEach(info -> info.getData()
				.forEach(finding -> result.add(finding.getLocationString() + " " + finding.getMessage())));
		return result;
	}
}
