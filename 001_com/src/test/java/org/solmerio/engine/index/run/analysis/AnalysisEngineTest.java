package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.code_change.ChangeRegion;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Runs the analysis of a project on a Git repository made by the test through the engine as the
 * server starts it, with branch analysis and issues from commit messages ("CR#42"). The Git
 * connector is registered by the test, as the bundle does for a licensed instance.
 */
class AnalysisEngineTest extends AnalysisFamilyTestBase {

	/** The Java file analysed. */
	private static final String MAIN_JAVA = "public class Main {\n" + cloneBody("first") + cloneBody("second")
			+ "\tpublic void Bad_Name() {\n\t\tString s = null;\n\t\tSystem.out.println(s.length());\n\t}\n"
			+ "\t// int unused = compute(3);\n\t// if (unused > 2) { return; }\n}\n";

	/** Time of the first commit (milliseconds since the epoch). */
	private static final long FIRST_COMMIT_TIME = 1_700_003_600_000L;

	/** The analysis tools of the project's profile. */
	private Set<EAnalysisTool> tools = EnumSet.of(EAnalysisTool.MELNEVO);

	/** Turns on branch analysis and adds the connector of issues named in commit messages. */
	@BeforeEach
	void configureConnectors() {
		connectorOptions.put("Enable branch analysis", "true");
		ConnectorConfiguration issueTracker = new ConnectorConfiguration("Issues from commit messages");
		issueTracker.setOptionValue("Issue ID pattern", "CR#(\\d+)");
		otherConnectors.add(issueTracker);
	}

	/** Returns a method of twelve statements (long enough to count as clone). */
	private static String cloneBody(String name) {
		StringBuilder body = new StringBuilder("\tint " + name + "(int x) {\n");
		for (int i = 0; i < 12; i++) {
			body.append("\t\tx = x * " + (i + 2) + " + " + i + ";\n");
		}
		return body.append("\t\treturn x;\n\t}\n").toString();
	}

	/**
	 * Commits a Java file with two cloned methods, a method violating the naming convention and
	 * dereferencing null and commented-out code (by Alice), and then a C++ file with a clone (by Bob).
	 */
	private void commitJavaAndCpp() throws Exception {
		commit("src/Main.java", MAIN_JAVA);
		commitAs("Bob", "second", "src/util.cpp", "int add(int a, int b) {\n\treturn a + b;\n}\n"
				+ cloneBody("third").replace("\tint", "int"));
	}

	/** Creates the project with Java and C++ and the tools and waits until its analysis is done. */
	private void analyse() throws Exception {
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA, ELanguage.CPP), tools));
	}

	/**
	 * The findings of the history of both branches: clones in Java and C++, commented-out code,
	 * a naming violation and a null dereference, with their locations; the branch is analysed after
	 * the commit it was forked from and has the findings of that commit.
	 */
	@Test
	void findingsOfBothBranches() throws Exception {
		commitJavaAndCpp();
		git.branchCreate().setName("feature").call();
		git.checkout().setName("feature").call();
		commit("src/Feature.java", "public class Feature {\n}\n");
		git.checkout().setName("master").call();
		commit("src/Other.java", "public class Other {\n}\n");
		analyse();

		Map<String, TrackedFinding> findings = readFindings("master");
		assertTrue(findings.keySet().containsAll(List.of("Clones src/Main.java:2-16", "Clones src/Main.java:16-31",
				"Clones src/util.cpp:3-18", "JAVA src/Main.java:32-32", "Null pointer dereference src/Main.java:34-34",
				"Commented Out Code src/Main.java:36-37")), findings.toString());
		assertEquals(findings, readFindings("feature"));
		assertEquals(EAnalysisState.LIVE_ANALYSIS, server.getIndexLayer()
				.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, PROJECT).getAnalysisState("feature")
				.getState());
	}

	/** The clone finding of a method cloned by a later commit's file names its one sibling once, on both sides. */
	@Test
	void cloneOfLaterCommitNamesItsSiblingOnce() throws Exception {
		commit("src/A.java", "public class A {\n" + cloneBody("first") + "}\n");
		commit("src/B.java", "public class B {\n" + cloneBody("second") + "}\n");
		analyse();
		Map<String, TrackedFinding> findings = readFindings("master");
		assertEquals("[src/B.java:1-17]", findings.get("Clones src/A.java:1-17").getSiblingLocations().toString());
		assertEquals("[src/A.java:1-17]", findings.get("Clones src/B.java:1-17").getSiblingLocations().toString());
	}

	/** A method repeated three times in one file forms one clone class: each copy names its two siblings. */
	@Test
	void methodRepeatedThreeTimesInFileFormsOneCloneClass() throws Exception {
		String body = "(int x) {\n\t\tint a = x + 1;\n\t\tif (a > 2) {\n\t\t\ta--;\n\t\t}\n"
				+ "\t\tfor (int i = 0; i < a; i++) {\n\t\t\tx += i;\n\t\t}\n\t\twhile (x > 100) {\n\t\t\tx /= 2;\n\t\t}\n"
				+ "\t\tString s = String.valueOf(x);\n\t\tSystem.out.println(s.trim());\n"
				+ "\t\tlong b = s.length() * (long) a;\n\t\tswitch (x) {\n\t\tcase 1:\n\t\t\treturn 0;\n\t\tdefault:\n"
				+ "\t\t\tbreak;\n\t\t}\n\t\treturn (int) (b % 7);\n\t}\n";
		commit("src/A.java", "public class A {\n\tint first" + body + "\tvoid gap() {\n\t\tSystem.gc();\n\t}\n"
				+ "\tint second" + body + "\tint gap;\n\tint third" + body + "}\n");
		analyse();
		Map<String, TrackedFinding> findings = readFindings("master");
		assertEquals(List.of(2, 2, 2), findings.values().stream().filter(finding -> finding.getGroupName().equals("Clones"))
				.map(finding -> finding.getSiblingLocations().size()).toList(), findings.toString());
	}

	/**
	 * Commented-out code is found in each language whose comments the scanner gives, with the language's comment
	 * markers and statement ends: Python {@code #}, Kotlin and Go {@code //}, PL/SQL {@code --} and ABAP ({@code "}
	 * and {@code *}, statements ending with {@code .}).
	 */
	@Test
	void commentedOutCodeOfEachLanguage() throws Exception {
		commit("py/stats.py", "def mean(values):\n    # total = 0\n    # mean = total / len\n    return 0\n",
				"kt/Order.kt", "fun total(): Int {\n    // val sum = prices.sum()\n    // println(sum)\n    return 0\n}\n",
				"go/server.go", "package main\n\nfunc serve() {\n\t// addr := \":8080\"\n\t// http.ListenAndServe(addr, nil)\n}\n",
				"sql/orders.sql", "BEGIN\n  -- total := total + 1;\n  -- COMMIT;\n  NULL;\nEND;\n",
				"abap/ZSTATS.abap", "REPORT zstats.\n\" lv_total = lv_a + lv_b.\n* WRITE lv_total.\nWRITE 'done'.\n");
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.PYTHON, ELanguage.KOTLIN,
				ELanguage.GO, ELanguage.PLSQL, ELanguage.ABAP), tools));
		Set<String> findings = readFindings();
		assertTrue(findings.containsAll(List.of("Commented Out Code py/stats.py:2-3", "Commented Out Code kt/Order.kt:2-3",
				"Commented Out Code go/server.go:4-5", "Commented Out Code sql/orders.sql:2-3",
				"Commented Out Code abap/ZSTATS.abap:2-3")), findings.toString());
	}

	/**
	 * The naming conventions of PHP, Matlab, Gosu and OScript give their findings at the lines of the violating
	 * names (types, methods, parameters, attributes, local variables and constants), and none for valid names.
	 */
	@Test
	void namingConventionsOfPhpMatlabGosuAndOScript() throws Exception {
		commit("php/OrderService.php", "<?php\nclass OrderService\n{\n\tconst Max_Items = 10;\n"
				+ "\tpublic function Compute_Total(\n\t\t$Amount,\n\t\t$rate\n\t) {\n"
				+ "\t\t$Sub_Total = $Amount * $rate;\n\t\treturn $Sub_Total;\n\t}\n}\n",
				"matlab/Order_Book.m", "classdef Order_Book\n\tproperties\n\t\tcount = 0\n\tend\n\tmethods\n"
						+ "\t\tfunction total = Compute_Total(obj, ...\n\t\t\t\tAmount)\n"
						+ "\t\t\t% the end of the order's total\n\t\t\ttotal = Amount * obj.count;\n"
						+ "\t\tend\n\tend\nend\n",
				"gosu/OrderBook.gs", "package com.example.orders\n\nclass OrderBook {\n"
						+ "\tstatic final var Max_Items = 10\n\tvar _count : int\n\tvar Total_Count : int\n"
						+ "\tfunction Compute_Total(\n\t\t\tAmount : int, rate : double) : double {\n"
						+ "\t\tvar Sub_Total = Amount * rate\n\t\treturn Sub_Total\n\t}\n}\n",
				"oscript/OrderBook.osx", "package ORDERS\n\npublic object OrderBook inherits ORDERS::Root\n\n"
						+ "\tpublic Integer Item_Count = 0\n\n\tpublic function Integer Compute_Total(\n"
						+ "\t\tInteger Amount, Integer rate )\n\t\tInteger Sub_Total = Amount * rate\n"
						+ "\t\treturn Sub_Total\n\tend\n\nend\n");
		createProjectAndAnalyse(new AnalysisProfile("profile",
				EnumSet.of(ELanguage.PHP, ELanguage.MATLAB, ELanguage.GOSU, ELanguage.OSCRIPT), tools));

		assertEquals(Set.of("PHP php/OrderService.php:4-4", "PHP php/OrderService.php:5-5",
				"PHP php/OrderService.php:6-6", "PHP php/OrderService.php:9-9", "MATLAB matlab/Order_Book.m:1-1",
				"MATLAB matlab/Order_Book.m:6-6", "MATLAB matlab/Order_Book.m:7-7", "GOSU gosu/OrderBook.gs:4-4",
				"GOSU gosu/OrderBook.gs:6-6", "GOSU gosu/OrderBook.gs:7-7", "GOSU gosu/OrderBook.gs:8-8",
				"GOSU gosu/OrderBook.gs:9-9", "OSCRIPT oscript/OrderBook.osx:5-5",
				"OSCRIPT oscript/OrderBook.osx:7-7", "OSCRIPT oscript/OrderBook.osx:8-8",
				"OSCRIPT oscript/OrderBook.osx:9-9"), readNamingFindings("PHP", "MATLAB", "GOSU", "OSCRIPT"));
	}

	/**
	 * Generic parameters of C# and Java (commas in type arguments) and typed TypeScript parameters give no naming
	 * finding; a violating method name beside them does.
	 */
	@Test
	void genericAndTypedParametersGiveNoFalseNamingFinding() throws Exception {
		commit("cs/Counter.cs", "class Counter {\n\tint Sum(Dictionary<string, int> counts) {\n"
				+ "\t\treturn counts.Count;\n\t}\n}\n", "ts/total.ts",
				"function total(item: Item, price: number): number {\n\treturn price;\n}\n", "java/Tally.java",
				"class Tally {\n\tint sum(Map<String, Integer> counts) {\n\t\treturn counts.size();\n\t}\n"
						+ "\tint Bad_Sum() {\n\t\treturn 0;\n\t}\n}\n");
		createProjectAndAnalyse(new AnalysisProfile("profile",
				EnumSet.of(ELanguage.CS, ELanguage.JAVASCRIPT, ELanguage.JAVA), tools));

		assertEquals(Set.of("JAVA java/Tally.java:5-5"), readNamingFindings("CS", "JAVASCRIPT", "JAVA"));
	}

	/** Returns the naming findings (whose group is their language) of the languages at the head of master. */
	private Set<String> readNamingFindings(String... languages) throws Exception {
		Set<String> findings = new HashSet<>(readFindings());
		findings.removeIf(finding -> !List.of(languages).contains(finding.substring(0, finding.indexOf(' '))));
		return findings;
	}

	/**
	 * The metrics of a file, its code-search tokens, the parse-log entry of a file that does not parse,
	 * the code ownership per file and the issue named in a commit message.
	 */
	@Test
	void fileMetricsSearchParseLogAndOwnership() throws Exception {
		commitJavaAndCpp();
		commitAs("Bob", "CR#42 parse the new file", "src/Broken.java", "class Broken {\n\tvoid f( {\n", "src/Main.java", MAIN_JAVA + "\n");
		analyse();
		IndexLayer indexLayer = server.getIndexLayer();

		PairList<String, String> metrics = new PairList<>();
		metrics.add("findings-count", "src/Main.java");
		metrics.add("test-coverable-lines", "src/Main.java");
		// coverable lines: the statements of the three methods (13, 13 and 2)
		assertEquals(List.of((double) readFindings().stream().filter(finding -> finding.contains("Main")).count(),
				28.0), openHead(MetricsIndex.class).getValues(metrics));

		List<String> tokens = new ArrayList<>();
		for (SearchToken token : indexLayer.openNonHistorizedProjectIndex(CodeSearchIndex.class, PROJECT)
				.getTokensBySource(List.of(new SearchSource(ESearchTokenSourceType.CODE, "src/Main.java")))) {
			tokens.add(token.getText());
		}
		assertTrue(tokens.containsAll(List.of("Main", "first", "second", "Bad_Name")), tokens.toString());

		List<ParseLogEntry> parseLog = indexLayer.openNonHistorizedProjectIndex(ParseLogIndex.class, PROJECT)
				.getAllParseLogEntries();
		assertEquals(1, parseLog.size());
		assertEquals("src/Broken.java:1", parseLog.get(0).getUniformPath() + ":" + parseLog.get(0).getLineNumber());

		CodeOwnershipIndex ownership = openHead(CodeOwnershipIndex.class);
		assertEquals(Set.of("Alice", "Bob"), ownership.getValue("src/Main.java").getCommitters());
		assertEquals(Set.of("Bob"), ownership.getValue("src/util.cpp").getCommitters());

		assertEquals(List.of("42"), indexLayer.openNonHistorizedProjectIndex(IssueIndex.class, PROJECT).getAllKeys());
	}

	/**
	 * Python's triple-quoted strings (a docstring over two lines) and Go's raw strings (a struct tag, a path ending
	 * with a backslash) are literals of the scanner and leave no parse-log entry.
	 */
	@Test
	void pythonAndGoStringsLeaveNoParseLogEntry() throws Exception {
		commit("py/stats.py", "def mean(values):\n    \"\"\"Returns the mean\n    of the values.\"\"\"\n"
				+ "    return '''no\nvalues'''\n", "go/user.go", "package main\n\ntype User struct {\n"
				+ "\tName string `json:\"name\"`\n\tHome string `C:\\home\\`\n}\n");
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.PYTHON, ELanguage.GO), tools));
		List<String> parseLog = new ArrayList<>();
		for (ParseLogEntry entry : server.getIndexLayer().openNonHistorizedProjectIndex(ParseLogIndex.class, PROJECT)
				.getAllParseLogEntries()) {
			parseLog.add(entry.getUniformPath() + ": " + entry.getMessage());
		}
		assertEquals(List.of(), parseLog);
	}

	/**
	 * Matlab's transposes ({@code '} and {@code .'} after an identifier, a closing bracket or a transpose) start no
	 * string; a quote elsewhere does.
	 */
	@Test
	void matlabTransposeLeavesNoParseLogEntry() throws Exception {
		commit("matlab/flip.m", "function rows = flip(matrix)\n\tlabel = 'done';\n\trows = matrix';\n"
				+ "\tcols = (matrix')'';\n\tplain = matrix.';\n\tboth = (matrix.')';\n\tlabel = 'done';\nend\n");
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.MATLAB), tools));
		assertEquals(List.of(), server.getIndexLayer().openNonHistorizedProjectIndex(ParseLogIndex.class, PROJECT)
				.getAllParseLogEntries().stream().map(ParseLogEntry::getMessage).toList());
	}

	/**
	 * A file of a language that the profile does not select is not analysed in that language: a Java file in a
	 * C++ project gets no naming or commented-out-code finding, while the C++ file does.
	 */
	@Test
	void fileOfLanguageOutsideProfileIsNotAnalysed() throws Exception {
		String code = "\tvoid Bad_Name() {\n\t\t// int unused = compute(3);\n\t}\n";
		commit("java/Helper.java", "public class Helper {\n" + code + "}\n", "src/util.cpp", code);
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.CPP), tools));
		Set<String> findings = readFindings();
		assertTrue(findings.contains("Commented Out Code src/util.cpp:2-2"), findings.toString());
		assertTrue(findings.stream().noneMatch(finding -> finding.contains("Helper")), findings.toString());
	}

	/** A C++ string continued by a backslash before the line break does not shift the lines of the code after it. */
	@Test
	void continuedStringKeepsLinesOfLaterCode() throws Exception {
		commit("src/text.cpp", "const char *text = \"a\\\nb\";\n// int unused = compute(3);\n");
		analyse();
		Set<String> findings = readFindings();
		assertTrue(findings.contains("Commented Out Code src/text.cpp:3-3"), findings.toString());
	}

	/**
	 * A commit that arrives after the history was analysed is analysed when the change retriever is
	 * requested to run (as a repository notification does): the findings of the file changed
	 * elsewhere keep their IDs, the change of one of two cloned methods is alerted, the changed code
	 * regions of the file are tracked and the post-revision trigger of the live analysis runs.
	 */
	@Test
	void liveCommitKeepsFindingIdsAlertsCloneChangeAndRunsPostRevisionTrigger() throws Exception {
		commitJavaAndCpp();
		analyse();
		Map<String, TrackedFinding> idsBefore = readFindings("master");
		// a week later, so that the clones are old enough for alerts on inconsistent changes
		time += Duration.ofDays(8).toMillis();
		String changedClone = cloneBody("second").replace("x = x * 5 + 3;", "x--;").replace("x = x * 9 + 7;", "x--;");
		commit("src/Main.java", "// The main class.\n" + MAIN_JAVA.replace(cloneBody("second"), changedClone));
		retrieveGitChanges();

		Map<String, TrackedFinding> idsAfter = readFindings("master");
		assertEquals(idsBefore.get("Null pointer dereference src/Main.java:34-34"),
				idsAfter.get("Null pointer dereference src/Main.java:35-35"));
		assertEquals(idsBefore.get("JAVA src/Main.java:32-32"), idsAfter.get("JAVA src/Main.java:33-33"));
		assertTrue(readRuns().contains("NotificationTrigger@master:" + time), readRuns().toString());
		Set<String> alerts = new HashSet<>();
		for (CommitAlert alert : server.getIndexLayer().openNonHistorizedProjectIndex(CommitAlertIndex.class, PROJECT)
				.getEntry(new CommitDescriptor("master", time)).getCommitAlerts()) {
			alerts.add(alert.getMessage());
		}
		assertEquals(Set.of("Found potential inconsistent clone change in Main.java"), alerts);

		Set<Long> changeTimes = new HashSet<>();
		for (ChangeRegion region : openHead(CodeChangeIndex.class).getValue("src/Main.java").getRegions()) {
			changeTimes.add(region.getLastChangeTimestamp());
		}
		assertEquals(Set.of(FIRST_COMMIT_TIME, time), changeTimes);
		assertEquals(EAnalysisState.LIVE_ANALYSIS, server.getIndexLayer()
				.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, PROJECT).getAnalysisState("master")
				.getState());
	}

	/**
	 * A commit renaming a method (its caller's only change is the call), extracting a local variable
	 * and changing the type of a C# parameter named {@code value}: only the C# method gets the commit
	 * as its last change in the code-change index.
	 */
	@Test
	void refactoringsKeepLastChange() throws Exception {
		String shop = "public class Shop {\n\tint computeTotal(int[] prices) {\n\t\tint total = 0;\n\t\t"
				+ "for (int price : prices) {\n\t\t\ttotal += price;\n\t\t}\n\t\treturn total;\n\t}\n"
				+ "\tint checkout(int[] prices, int fee) {\n\t\treturn computeTotal(prices) + fee;\n\t}\n"
				+ "\tdouble discount(double price) {\n\t\treturn price * 0.9 + 1;\n\t}\n}\n";
		String report = "public class Report {\n\tpublic string format_line(string name, int value) {\n"
				+ "\t\treturn name + value;\n\t}\n}\n";
		commit("src/Shop.java", shop, "src/Report.cs", report);
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA, ELanguage.CS), tools));
		shop = shop.replace("computeTotal", "sumPrices").replace("\t\treturn price * 0.9",
				"\t\tdouble rate = 0.9;\n\t\treturn price * rate");
		report = report.replace("int value", "long value");
		commit("src/Shop.java", shop, "src/Report.cs", report);
		retrieveGitChanges();

		Map<String, Long> lastChanges = new TreeMap<>();
		for (String path : List.of("src/Shop.java", "src/Report.cs")) {
			String content = path.endsWith("java") ? shop : report;
			for (ChangeRegion region : openHead(CodeChangeIndex.class).getValue(path).getRegions()) {
				String head = content.substring(region.getStart(), region.getEnd()).split("\\(")[0].trim();
				lastChanges.put(head.substring(head.lastIndexOf(' ') + 1), region.getLastChangeTimestamp());
			}
		}
		assertEquals(Map.of("sumPrices", time - 3_600_000, "checkout", time - 3_600_000, "discount", time - 3_600_000,
				"format_line", time), lastChanges);
	}

	/**
	 * A commit extracting a local variable and changing the operator right after its use is a real change: the method
	 * gets the commit as its last change.
	 */
	@Test
	void changeAfterExtractedVariableIsKept() throws Exception {
		String shop = "public class Shop {\n\tdouble discount(double price) {\n\t\treturn price * 0.9 + 1;\n\t}\n}\n";
		commit("src/Shop.java", shop);
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), tools));
		commit("src/Shop.java", shop.replace("\t\treturn price * 0.9 + 1", "\t\tdouble rate = 0.9;\n\t\treturn price * rate - 1"));
		retrieveGitChanges();

		Set<Long> changeTimes = new HashSet<>();
		for (ChangeRegion region : openHead(CodeChangeIndex.class).getValue("src/Shop.java").getRegions()) {
			changeTimes.add(region.getLastChangeTimestamp());
		}
		assertEquals(Set.of(time), changeTimes);
	}

	/** A linter of the profile (clang-tidy, installed as {@code .ci/run} does) reports on the C++ file. */
	@Test
	void linterFindings() throws Exception {
		commit("src/leak.cpp", "#include <cstdlib>\nvoid leak() {\n\tint *x = (int*) malloc(4);\n}\n");
		tools = EnumSet.of(EAnalysisTool.MELNEVO, EAnalysisTool.CLANG_TIDY);
		analyse();
		Set<String> findings = readFindings();
		assertTrue(findings.contains("clang-analyzer-unix.Malloc src/leak.cpp:4-4"), findings.toString());
	}

	/** A C++ pointer initialised with nullptr and then dereferenced is a null dereference. */
	@Test
	void cppNullDereference() throws Exception {
		commit("src/shape.cpp", "class Shape {\npublic:\n\tint area();\n};\n\nint measure() {\n"
				+ "\tShape* shape = nullptr;\n\treturn shape->area();\n}\n");
		analyse();
		Set<String> findings = readFindings();
		assertTrue(findings.contains("Null pointer dereference src/shape.cpp:8-8"), findings.toString());
	}

	/**
	 * A dereference inside a null check, after an early return on null and of a local checked before
	 * use is no null dereference in Java, C# and C++ ({@code nullptr}, {@code NULL}); one of null and one
	 * of a local null on one path are (in C#, the parameters and locals are named {@code value}).
	 */
	@Test
	void nullDereferenceOnlyWhereNullReachesIt() throws Exception {
		String checks = "\tint inside(String item) { if (item != null) { return item.length(); } return 0; }\n"
				+ "\tint early(String item) { if (item == null) { return 0; } return item.length(); }\n"
				+ "\tint local(boolean flag) { String text = null; if (flag) { text = \"a\"; } "
				+ "if (text != null) { return text.length(); } return 0; }\n"
				+ "\tint missing() { String missing = null; return missing.length(); }\n"
				+ "\tint path(boolean flag) { String text = null; if (flag) { text = \"a\"; } return text.length(); }\n";
		commit("src/Checks.java", "class Checks {\n" + checks + "}\n", "src/Checks.cs", "class Checks {\n"
				+ checks.replace("String", "string").replace("boolean", "bool").replace("length()", "Length")
						.replace("item", "value").replace("text", "value") + "}\n",
				"src/checks.cpp", "struct Point { int x; };\n" + checks.replace("== null", "== NULL")
						.replace("String", "Point *").replace("boolean", "bool").replace("null", "nullptr")
						.replace("\"a\"", "new Point()").replace(".length()", "->x"));
		createProjectAndAnalyse(
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP), tools));
		List<String> nullDereferences = new ArrayList<>();
		readFindings().stream().filter(finding -> finding.startsWith("Null")).forEach(nullDereferences::add);
		assertEquals(List.of("Null pointer dereference src/Checks.cs:5-5", "Null pointer dereference src/Checks.cs:6-6",
				"Null pointer dereference src/Checks.java:5-5", "Null pointer dereference src/Checks.java:6-6",
				"Null pointer dereference src/checks.cpp:5-5", "Null pointer dereference src/checks.cpp:6-6"),
				nullDereferences);
	}

	/**
	 * A C++ parameter read by a member initializer list and a C# out parameter (of a generic type too) are used; an
	 * unused parameter (in C#, named {@code value}) is not.
	 */
	@Test
	void parametersReadByInitializerOrWrittenAsOutAreUsed() throws Exception {
		commit("src/box.cpp", "class Box {\n\texplicit Box(int size) : width(size) {}\n\tint width;\n};\n"
				+ "int firstOnly(int first, int second) {\n\treturn first;\n}\n", "src/Text.cs",
				"class Text {\n\tpublic bool TryMeasure(string text, out int length) {\n\t\tlength = text.Length;\n"
				+ "\t\treturn true;\n\t}\n\tpublic bool TryCount(out Dictionary<string, int> counts) {\n"
				+ "\t\tcounts = new Dictionary<string, int>();\n\t\treturn true;\n\t}\n"
				+ "\tprivate static int Ignore(string value) {\n\t\treturn 0;\n\t}\n"
				+ "\tprivate static int Measure(string value) {\n\t\treturn value.Length;\n\t}\n}\n");
		createProjectAndAnalyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.CPP, ELanguage.CS), tools));
		assertEquals(List.of("Unused variable or parameter src/Text.cs:10-10",
				"Unused variable or parameter src/box.cpp:5-5"),
				readFindings().stream().filter(finding -> finding.startsWith("Unused")).toList());
	}

	/**
	 * A coverage report uploaded through the server's requests after the history was analysed is
	 * integrated by the worker and then analysed as a commit of its own by the upload pipeline.
	 */
	@Test
	void uploadIsAnalysedAsCommit() throws Exception {
		commitJavaAndCpp();
		analyse();
		uploadAndAnalyse("coverage", "simple", time + 60_000, "src/Main.java\n3-5\n");
	}

	/**
	 * A rewritten history (the last commit replaced, as by a force push) makes the analysis roll back
	 * to the commit before and analyse the new commit: the findings of the replaced commit are gone,
	 * those of the new commit and of the kept ones are there.
	 */
	@Test
	void rewrittenHistoryIsRolledBack() throws Exception {
		commitJavaAndCpp();
		analyse();
		git.reset().setMode(ResetType.HARD).setRef("HEAD~1").call();
		commit("src/Other.java", "public class Other {\n\tvoid Bad_Other() {\n\t}\n}\n");
		retrieveGitChanges();

		Set<String> findings = readFindings();
		assertTrue(findings.containsAll(List.of("JAVA src/Other.java:2-2", "JAVA src/Main.java:32-32")),
				findings.toString());
		assertTrue(findings.stream().noneMatch(finding -> finding.contains("util.cpp")), findings.toString());
		assertTrue(readRuns().contains("RollbackTrigger@master:" + (time - 3_600_000 - 1)), readRuns().toString());
	}

	/**
	 * A commit that deletes a file and adds another is analysed without a failed trigger, and the added file's
	 * history says it was added.
	 */
	@Test
	void commitDeletingAndAddingFiles() throws Exception {
		commitJavaAndCpp();
		analyse();
		git.rm().addFilepattern("src/util.cpp").call();
		commit("src/New.java", "public class New {\n}\n");
		retrieveGitChanges();

		List<String> failed = new ArrayList<>();
		for (ShortWorkerLog run : server.getIndexLayer().openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class,
				PROJECT).getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE)) {
			if (run.getFailedProcessors() > 0) {
				failed.add(run.getTriggerName() + "@" + run.getAnalyzedCommit());
			}
		}
		assertEquals(List.of(), failed);
		assertEquals("ADD at master:" + time, openHead(ElementHistoryIndex.class).getValue("src/New.java").toString());
	}
}
