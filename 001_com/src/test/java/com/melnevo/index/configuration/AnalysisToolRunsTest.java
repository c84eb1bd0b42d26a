/*
 * Runs real analysis tools end to end and compares their findings with fixed expectations. Most
 * tests hand a one-file source through the SynchronizerRun helper to a findings synchronizer or
 * runner. The findings are then reduced to group names or location-plus-group strings and checked
 * against the active groups of the tool's configuration. The pylint test instead runs pylint as a
 * process and feeds its report to the pylint report parser. The last test sets up a C# project
 * with a settings file, commits two files to a new Git repository, waits for a full analysis on a
 * local project server and then reads the tracked findings.
 */
package com.melnevo.index.configuration;

import static com.melnevo.index.configuration.SynchronizerRun.groups;
import static com.melnevo.index.configuration.SynchronizerRun.located;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.configuration.tools.ESLintConfiguration;
import com.melnevo.index.configuration.tools.PylintConfiguration;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.configuration.tools.TSLintConfiguration;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.findings.ClangTidySynchronizer;
import com.melnevo.index.findings.abaplint.ABAPLintFindingsSynchronizer;
import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;
import com.melnevo.index.findings.sonarlint.SonarLintRunner;
import com.melnevo.index.findings.tslint.TSLintFindingsSynchronizer;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Runs the tools that the server runs itself through their synchronizers, and Pylint's report through its
 * parser, on a small file each: the findings are of rules that the tool's shipped rule data enables. The
 * tools must be installed (as {@code .ci/run} does); a missing tool fails the test.
 */
class AnalysisToolRunsTest {

	/** Folder of the temporary files. */
	@TempDir
	File tempDirectory;

	@Test
	void esLintFindsUnusedAndUndefinedVariables() throws Exception {
		// The settings turn on exactly the two rules that the code breaks: x is assigned but never
		// used, and y is never declared.
		File settings = new File(tempDirectory, "eslint.json");
		Files.writeString(settings.toPath(), "{\"rules\": {\"no-unused-vars\": \"error\", \"no-undef\": \"error\"}}");
		ESLintFindingsSynchronizer synchronizer = new ESLintFindingsSynchronizer();
		// The synchronizer reads its settings from this field, so it is set before the run.
		synchronizer.settingsFile = settings.getPath();

		List<String> found = groups(new SynchronizerRun("src/a.js", ELanguage.JAVASCRIPT,
				"function f() {\n  var x = 1;\n  return y;\n}\n").run(synchronizer, "eslint-internal", tempDirectory));

		// The expected names are listed in sorted order.
		assertEquals(List.of("no-undef", "no-unused-vars"), found);
		// Every rule that was found must also be active in the shipped configuration.
		assertTrue(new ESLintConfiguration().getActiveFindingGroupNames().containsAll(found));
	}

	@Test
	void tsLintFindsVarAndLooseEqualityWithDefaultRuleset() throws Exception {
		List<IndexFinding> findings = new SynchronizerRun("src/a.ts", ELanguage.JAVASCRIPT,
				"var x = 1;\nexport function f(a: number) {\n  if (a == 1) {\n    return x;\n  }\n  return 0;\n}\n")
						.run(new TSLintFindingsSynchronizer(), "tslint-internal", tempDirectory);

		assertEquals(List.of("src/a.ts:1-1 no-var-keyword", "src/a.ts:1-1 prefer-const", "src/a.ts:3-3 triple-equals"),
				located(findings));
		assertTrue(new TSLintConfiguration().getActiveFindingGroupNames().containsAll(groups(findings)));
	}

	@Test
	void abapLintFindsUnusedVariableWithDefaultConfig() throws Exception {
		List<IndexFinding> findings = new SynchronizerRun("src/zreport.prog.abap", ELanguage.ABAP,
				"REPORT zreport.\nDATA lv_unused TYPE i.\nwrite 'hello'.\n")
						.run(new ABAPLintFindingsSynchronizer(), "abaplint-internal", tempDirectory);

		assertEquals(List.of("src/zreport.prog.abap:2-2 no_prefixes", "src/zreport.prog.abap:2-2 unused_variables",
				"src/zreport.prog.abap:3-3 implicit_start_of_selection", "src/zreport.prog.abap:3-3 keyword_case"),
				located(findings));
		assertTrue(new ABAPLintConfiguration().getActiveFindingGroupNames().containsAll(groups(findings)));
	}

	@Test
	void clangTidyRunsTheEnabledChecks() throws Exception {
		ClangTidySynchronizer synchronizer = new ClangTidySynchronizer();
		// Every active group of the clang-tidy configuration is added as a check option before the
		// run.
		new ClangTidyConfiguration().getActiveFindingGroupNames().forEach(synchronizer::addCheckOption);
		// The synchronizer gets empty in-memory indices and a commit on main at timestamp 1.
		synchronizer.basicTokenElementIndex = new BasicTokenElementIndex(new InMemoryStore());
		synchronizer.metaIndex = new MetaIndex(new InMemoryStore());
		synchronizer.parseLogIndex = new ParseLogIndex(new InMemoryStore());
		synchronizer.commit = new CommitDescriptor("main", 1);

		List<String> found = groups(new SynchronizerRun("src/a.cpp", ELanguage.CPP,
				"int divide(int x) {\n  int zero = 0;\n  return x / zero;\n}\n")
						.run(synchronizer, "clang-tidy", tempDirectory));

		// Dividing by a local variable that holds zero is reported only as
		// clang-analyzer-core.DivideZero.
		assertEquals(List.of("clang-analyzer-core.DivideZero"), found);
	}

	@Test
	void sonarLintRunsTheBundledJavaAnalyzer() throws Exception {
		SonarLintRunner runner = new SonarLintRunner();
		// Active groups become check options, as for clang-tidy, and the server option index stays
		// empty.
		new SonarLintConfiguration().getActiveFindingGroupNames().forEach(runner::addCheckOption);
		runner.serverOptionIndex = new ServerOptionIndex(new InMemoryStore());

		List<IndexFinding> findings = new SynchronizerRun("src/A.java", ELanguage.JAVA,
				"class A {\n  int f(int a) {\n    int unused = 1;\n    return a;\n  }\n}\n").run(runner, "sonarlint",
						tempDirectory);

		assertEquals(List.of("src/A.java java:S1220", "src/A.java:3-3 java:S1481"), located(findings));
		assertEquals(List.of("Move this file to a named package", "Remove this unused `unused` local variable"),
				findings.stream().map(IndexFinding::getMessage).sorted().toList());
		// Each group must be a rule that the message manager knows.
		assertTrue(groups(findings).stream().allMatch(SonarLintMessageManager.getInstance()::hasRule));
	}

	@Test
	void pylintReportOfRealRunGivesFindings() throws Exception {
		File file = new File(tempDirectory, "a.py");
		Files.writeString(file.toPath(), "\"\"\"Module.\"\"\"\n\n\ndef compute():\n    \"\"\"Function.\"\"\"\n    unused = 1\n    return 2\n");
		// The message template writes the lines that the report parser reads (the space after the brace keeps
		// pylint from taking "messageId" for a template field).
		String report = ProcessUtils.execute(new ProcessBuilder("pylint", "--score=n", "--msg-template",
				"{{ messageId: \"{msg_id}\", line: {line}, message: \"{msg}\", absolutePath: \"{abspath}\", messageName: \"{symbol}\" }}",
				file.getPath())).getStdout();

		// The expected location src/a.py comes from this entry, which maps the name a.py to
		// src/a.py.
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		pathLookupIndex.setValue("a.py", new ArrayList<>(List.of("src/a.py")));
		IReportParser parser = ReportParserFactory.createParser(EReportFormat.PYLINT);
		// Apart from the path lookup, the parser gets empty in-memory indices.
		parser.init(new TokenElementIndex(new InMemoryStore()), new BinaryElementIndex(new InMemoryStore()),
				pathLookupIndex, new TypeIndex(new InMemoryStore()),
				new ExternalFindingsGroupDescriptionIndex(new InMemoryStore()));
		parser.parse(report);
		List<String> found = new ArrayList<>();
		// Only the findings infos are kept, and each finding becomes its location followed by its
		// group name.
		parser.getInfos().filterByType(ExternalAnalysisImportInfoFindings.class).forEach(info -> info.getData()
				.forEach(finding -> found.add(finding.getLocationString() + " " + finding.getGroupName())));

		// The raw report is the assertion message, so a failure shows what pylint wrote.
		assertEquals(List.of("src/a.py:6-6 unused-variable (W0612)"), found, report);
		assertTrue(new PylintConfiguration().getActiveFindingGroupNames().contains("unused-variable (W0612)"));
	}

	/**
	 * A C# file breaking StyleCop rules (no header, using directives outside the namespace, a bracket sharing a
	 * line, no space after a keyword) and RAËX rules (weak random generator twice, weak hash).
	 */
	private static final String WEAK_CS = "using System;\nusing System.Security.Cryptography;\nnamespace Demo\n{\n"
			+ "    public class Weak {\n        public string F(byte[] data)\n        {\n            if(data.Length > 0)\n"
			+ "            {\n                return \"r\" + new Random().Next();\n            }\n"
			+ "            data[0] = (byte) new Random().Next();\n"
			+ "            return BitConverter.ToString(MD5.Create().ComputeHash(data));\n        }\n    }\n}\n";

	/** A C# file breaking none of the rules that the tools' stand-ins check. */
	private static final String CLEAN_CS = "// Copyright\nnamespace Demo\n{\n    using System.Security.Cryptography;\n\n"
			+ "    public class Clean\n    {\n        public byte[] F(byte[] data)\n        {\n            if (data == null)\n"
			+ "            {\n                return SHA256.Create().ComputeHash(new byte[0]);\n            }\n\n"
			+ "            return data;\n        }\n    }\n}\n";

	/**
	 * Runs StyleCop and RAËX (the stand-ins built in {@code stubs/}, {@code dotnet} on the tests' PATH) on a project
	 * that the engine analyses, as the server does.
	 */
	@Test
	void styleCopAndRaexFindingsOfAnAnalysedProject() throws Exception {
		// The StyleCop settings name a single rule, KeywordsMustBeSpacedCorrectly, and set it off.
		File settings = new File(tempDirectory, "Settings.StyleCop");
		Files.writeString(settings.toPath(), "<StyleCopSettings><Analyzers><Analyzer AnalyzerId=\"StyleCop.CSharp.SpacingRules\">"
				+ "<Rules><Rule Name=\"KeywordsMustBeSpacedCorrectly\"><RuleSettings><BooleanProperty Name=\"Enabled\">False"
				+ "</BooleanProperty></RuleSettings></Rule></Rules></Analyzer></Analyzers></StyleCopSettings>");
		// The profile covers only C# and enables the two tools; it is embedded into the project
		// configuration with id cs, which the later lookups use.
		AnalysisProfile profile = new AnalysisProfile("C#", EnumSet.of(ELanguage.CS),
				EnumSet.of(EAnalysisTool.STYLECOP, EAnalysisTool.RAEX));
		profile.setOptionValue("StyleCop settings file", settings.getPath());
		// The executable path is resolved against the working directory and points one level above
		// it into stubs/target/dotnet.
		profile.setOptionValue("RA\u00cbX executable path", new File("../stubs/target/dotnet/raex.exe").getAbsolutePath());
		ProjectConfiguration configuration = new ProjectConfiguration("C#", "cs", profile.getName());
		configuration.setEmbeddedProfile(profile);

		List<String> findings = new ArrayList<>();
		// The server and the repository are closed on leaving the block, after the findings have
		// been copied out.
		try (StandInProjectServer server = new StandInProjectServer(new File(tempDirectory, "server"));
				Git git = Git.init().setDirectory(new File(tempDirectory, "repo")).setInitialBranch("master").call()) {
			// A single commit at a fixed timestamp adds both C# files on master.
			StandInProjectServer.commit(git, 1_700_000_000_000L, "C#", "src/Weak.cs", WEAK_CS, "src/Clean.cs", CLEAN_CS);
			server.createProject(configuration, Optional.empty(), EInitializationReason.OTHER,
					server.gitConnector(git.getRepository().getWorkTree()));
			// Waits until the analysis of project cs on master is done, so the head read below
			// sees its results.
			server.awaitAnalysis("cs", "master");
			TrackedFindingsIndex index = server.getIndexLayer().openProjectIndex("cs", TrackedFindingsIndex.class,
					HistoryAccessOption.readHead("master"));
			// Every path that has findings is read at the head of master, and each finding becomes
			// its location followed by its group name.
			for (String path : index.getAllKeys()) {
				index.getValue(path).forEach(finding -> findings.add(finding.getLocation() + " " + finding.getGroupName()));
			}
		}

		// the keyword without space (line 8) is switched off in the settings; the findings of one rule at two lines
		// are two findings
		assertEquals(List.of("src/Weak.cs FileMustHaveHeader (SA1633)",
				"src/Weak.cs:1-1 UsingDirectivesMustBePlacedWithinNamespace (SA1200)",
				"src/Weak.cs:10-10 SCS0005", "src/Weak.cs:12-12 SCS0005", "src/Weak.cs:13-13 SCS0006",
				"src/Weak.cs:2-2 UsingDirectivesMustBePlacedWithinNamespace (SA1200)",
				"src/Weak.cs:5-5 CurlyBracketsForMultiLineStatementsMustNotShareLine (SA1500)"),
				findings.stream().sorted().toList());
	}
}
