package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.api.MergeCommand;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.ImpactedTestsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * The families of uploaded analysis results: test coverage, test gap, test impact, external findings and
 * non-code metrics.
 */
class UploadFamiliesTest extends AnalysisFamilyTestBase {

	/** A class with two methods. */
	private static final String MAIN = "public class Main {\n\tint covered(int x) {\n\t\treturn x + 1;\n\t}\n\n"
			+ "\tint uncovered(int x) {\n\t\treturn x - 1;\n\t}\n}\n";

	/** An LCOV report covering the first method of {@link #MAIN}. */
	private static final String LCOV_REPORT = "SF:src/Main.java\nDA:3,4\nDA:7,0\nend_of_record\n";

	/** A testwise coverage report of a test covering the first method of {@link #MAIN}. */
	private static final String TESTWISE_REPORT = "{\"tests\": [{\"uniformPath\": \"MainTest/testCovered\", "
			+ "\"duration\": 1.0, \"result\": \"PASSED\", \"paths\": [{\"path\": \"src\", \"files\": "
			+ "[{\"fileName\": \"Main.java\", \"coveredLines\": \"2-3\"}]}]}]}";

	/**
	 * An uploaded LCOV report covering one of two methods gives the time the covered method was last
	 * tested; when that method changes later, it was last changed after it was last tested (a test gap).
	 * A new ABAP file of that commit is analysed for the test gap too, with no failed trigger.
	 */
	@Test
	void testGap() throws Exception {
		// ABAP is in the profile so the ABAP file of the later commit is analysed for the test
		// gap.
		analyse(new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA, ELanguage.ABAP),
				EnumSet.of(EAnalysisTool.MELNEVO)), "src/Main.java", MAIN);
		// The upload is one minute after the first commit, so it comes before the next commit.
		long uploadTime = time + 60_000;
		uploadAndAnalyse("unit", "lcov", uploadTime, LCOV_REPORT);
		IndexLayer indexLayer = server.getIndexLayer();
		commit("src/Main.java", MAIN.replace("x + 1", "x + 2"), "src/zcl_calc.clas.abap", "CLASS zcl_calc "
				+ "DEFINITION PUBLIC.\n  PUBLIC SECTION.\n    METHODS add.\nENDCLASS.\n\nCLASS zcl_calc IMPLEMENTATION.\n"
				+ "  METHOD add.\n    WRITE 'x'.\n  ENDMETHOD.\nENDCLASS.\n");
		retrieveGitChanges();
		HistoryAccessOption head = HistoryAccessOption.readHead("master");
		assertEquals(1, indexLayer.openProjectIndex(PROJECT, MethodInfoIndex.class, head)
				.getAssociatedMethodInfosForExactPath("src/zcl_calc.clas.abap").size());
		// Every run of the log must have no failed processor; the message names the run as
		// trigger@commit.
		for (ShortWorkerLog run : indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, PROJECT)
				.getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE)) {
			assertEquals(0, run.getFailedProcessors(), run.getTriggerName() + "@" + run.getAnalyzedCommit());
		}
		Map<String, Long> lastChanged = new TreeMap<>();
		Map<String, Long> lastTested = new TreeMap<>();
		for (AssociatedMethodInfo method : indexLayer.openProjectIndex(PROJECT, MethodInfoIndex.class, head)
				.getAssociatedMethodInfosForExactPath("src/Main.java")) {
			lastChanged.put(method.getMethodName(), method.getLastChangedTimestamp());
			for (AssociatedMethodTimestamp tested : indexLayer
					.openProjectIndex(PROJECT, MethodLastTestedIndex.class, head)
					.getTestInfosForPartitionsAndExactPath(List.of("unit"), "src/Main.java", indexLayer
							.openProjectIndex(PROJECT, ExternalResultsPartitionLastUpdateIndex.class, head)
							.getPartitionToLastUpdateMap())) {
				// A tested timestamp belongs to a method only if their regions are equal.
				if (tested.getAssociatedRegion().equals(method.getAssociatedRegion())) {
					lastTested.put(method.getMethodName(), tested.getTimestamp());
				}
			}
		}
		// covered changed at the second commit; uncovered is unchanged since the first, 3_600_000
		// ms (one hour) earlier.
		assertEquals(Map.of("covered", time, "uncovered", time - 3_600_000), lastChanged);
		// Only covered was hit in the report, and it was tested before its last change: a test
		// gap.
		assertEquals(Map.of("covered", uploadTime), lastTested);
	}

	/**
	 * An LCOV report committed to the repository where the connector's report mapping looks for it
	 * gives the line coverage of the file.
	 */
	@Test
	void coverageReportInRepository() throws Exception {
		// The glob maps any lcov.info in the repository to the LCOV format.
		connectorOptions.put("Analysis report mapping", "**/lcov.info -> LCOV");
		analyse(javaProfile(), "src/Main.java", MAIN, "build/lcov.info", LCOV_REPORT);
		// Reports found in the repository land in this fixed partition.
		LineCoverageInfo coverage = openHead(LineCoverageIndex.class)
				.getCoverageInfo("external-data-imported-from-repository", "src/Main.java");
		assertEquals(Set.of(3), coverage.getFullyCoveredLines());
		assertEquals(Set.of(7), coverage.getUncoveredLines());
	}

	/**
	 * A testwise coverage report maps its test to the method it covers; when that method changes, the
	 * test is impacted.
	 */
	@Test
	void testImpact() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		uploadAndAnalyse("tia", "testwise_coverage", time + 60_000, TESTWISE_REPORT);
		// Changes only the uncovered method, which the test does not touch.
		commit("src/Main.java", MAIN.replace("x - 1", "x - 2"));
		retrieveGitChanges();
		assertEquals(Set.of(), readImpactedTests());
		commit("src/Main.java", MAIN.replace("x + 1", "x + 2"));
		retrieveGitChanges();
		// Test paths are reported with the partition and a -test-/ prefix.
		assertEquals(Set.of("tia -test-/MainTest/testCovered"), readImpactedTests());
	}

	/**
	 * A testwise coverage upload at a time between analysed commits is analysed in its place in time, as in a first
	 * analysis: the later change of the covered method impacts its test, and the changed line loses its coverage.
	 */
	@Test
	void uploadBetweenAnalysedCommits() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		// Taken before the commits, so the upload's time falls between the first analysis and
		// them.
		long uploadTime = time + 60_000;
		commit("src/Main.java", MAIN.replace("x - 1", "x - 2"));
		commit("src/Main.java", MAIN.replace("x - 1", "x - 2").replace("x + 1", "x + 2"));
		retrieveGitChanges();
		// The upload is older than the analysed head, so it must be placed between the commits.
		uploadAndAnalyse("tia", "testwise_coverage", uploadTime, TESTWISE_REPORT);
		assertEquals("[2] []", readCoverage("tia"));
		assertEquals(Set.of("tia -test-/MainTest/testCovered"), readImpactedTests());
	}

	/**
	 * A commit pushed after an upload ahead of the analysed head, but older than the upload, is analysed in its place
	 * in time (through a rollback): its finding is at the head, the coverage there, also of the file it adds, is the
	 * upload's, and no run fails.
	 */
	@Test
	void earlierCommitAfterUploadAheadOfHead() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		// 5_400_000 ms is 90 minutes; the report also covers Other.java, which does not yet exist.
		uploadAndAnalyse("unit", "lcov", time + 5_400_000, LCOV_REPORT + "SF:src/Other.java\nDA:3,2\nend_of_record\n");
		commit("src/Other.java", "public class Other {\n\tint Bad_Other(int x) {\n\t\treturn x;\n\t}\n}\n");
		retrieveGitChanges();
		assertTrue(readFindings().contains("JAVA src/Other.java:2-2"), readFindings().toString());
		assertEquals("[3] [7]", readCoverage("unit"));
		// Other.java's coverage comes from the upload made before the file was committed.
		assertEquals(Set.of(3), openHead(LineCoverageIndex.class).getCoverageInfo("unit", "src/Other.java")
				.getFullyCoveredLines());
		assertTrue(server.getIndexLayer().openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, PROJECT)
				.getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE).stream()
				.allMatch(run -> run.getFailedProcessors() == 0 && run.getErrorCount() == 0));
	}

	/**
	 * After uploads to two partitions, a commit adding a file that neither covers is analysed with no failed run,
	 * and the coverage metrics of the file are written.
	 */
	@Test
	void commitOfFileNoPartitionCovers() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		uploadAndAnalyse("unit", "lcov", time + 60_000, LCOV_REPORT);
		uploadAndAnalyse("it", "lcov", time + 120_000, LCOV_REPORT);
		commit("src/main/java/demo/Util.java", "public class Util {\n\tint f(int x) {\n\t\treturn x;\n\t}\n}\n");
		retrieveGitChanges();
		PairList<String, String> metrics = new PairList<>();
		metrics.add("test-coverable-lines", "src/main/java/demo/Util.java");
		metrics.add("test-covered-lines", "src/main/java/demo/Util.java");
		// Util has one coverable line (return x) and neither partition covers it.
		assertEquals(List.of(1.0, 0.0), openHead(MetricsIndex.class).getValues(metrics));
		assertTrue(server.getIndexLayer().openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, PROJECT)
				.getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE).stream()
				.allMatch(run -> run.getFailedProcessors() == 0), readRuns().toString());
	}

	/**
	 * A forced rollback requested through the server's run request analyses the project again from the commit:
	 * the commit after it and the upload are analysed again, to the same coverage.
	 */
	@Test
	void forcedRollback() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		// Kept before commit moves time on, so the rollback targets the first commit.
		long rollbackTime = time;
		commit("src/Main.java", MAIN.replace("x - 1", "x - 2"));
		retrieveGitChanges();
		uploadAndAnalyse("unit", "lcov", time + 60_000, LCOV_REPORT);
		String coverage = readCoverage("unit");
		request("run org.solmerio.engine.service.admin.ForceRollbackTrigger " + PROJECT + " master:" + rollbackTime);
		// Polls up to 600 × 100 ms (60 s) until the upload is persisted a second time;
		// awaitAnalysis alone might return before the rerun starts.
		for (int i = 0; i < 600 && Collections.frequency(readRuns(), "ExternalAnalysisResultsPersister@master:"
				+ (time + 60_000)) < 2; i++) {
			Thread.sleep(100);
		}
		server.awaitAnalysis();
		// time is the second commit's time; its content updater ran once originally and once after
		// the rollback.
		assertEquals(2, Collections.frequency(readRuns(), "repo-GitContentUpdater@master:" + time));
		assertEquals(coverage, readCoverage("unit"));
	}

	/**
	 * With the late-upload option set, an upload older than its threshold is integrated only when the trigger of the
	 * option's schedule runs.
	 */
	@Test
	void lateUpload() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		// The cron schedule fires only at midnight on 1 January, so the trigger does not run on
		// its own during the test.
		request("option server late.upload.schedule {\"uploadSchedule\": \"0 0 1 1 *\", \"uploadAgeThreshold\": 1}");
		upload("unit", "lcov", time + 60_000, LCOV_REPORT);
		// Gives an immediate integration time to show up as a persister run before the check.
		Thread.sleep(1000);
		server.awaitAnalysis();
		assertFalse(readRuns().contains("ExternalAnalysisResultsPersister@master:" + (time + 60_000)));
		request("run com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger -");
		awaitRun("ExternalAnalysisResultsPersister@master:" + (time + 60_000));
		assertEquals("[3] [7]", readCoverage("unit"));
	}

	/**
	 * A branch reads what it inherits from its fork before it writes: the test gap query at the feature's first
	 * commit, made as the service makes it, answers with master's coverage.
	 */
	@Test
	void testGapAtForkedBranch() throws Exception {
		long featureTime = forkFeature();
		// The baseline is two hours before the feature's commit.
		assertEquals(Map.of("covered", "UNCHANGED", "uncovered", "UNCHANGED", "feature", "UNTESTED_ADDITION"),
				queryTestGap("feature:" + featureTime, String.valueOf(featureTime - 7_200_000), false));
	}

	/**
	 * An upload's commit follows its branch's latest commit before it, and an upload at an analysed revision keeps
	 * that commit's parents: the branch-merge query gives the feature's tested change; the merge of the feature's
	 * last code commit merges the upload after it, so the change is tested on master, and the merged feature (its
	 * head the upload) has no commits to be merged.
	 */
	@Test
	void uploadsOnBranchesAndMerge() throws Exception {
		long featureTime = forkFeature();
		request("upload " + PROJECT + " feat lcov feature:" + (featureTime + 60_000) + " "
				+ writeFile("feature.lcov", "SF:src/Feature.java\nDA:3,1\nend_of_record\n"));
		awaitRun("ExternalAnalysisResultsPersister@feature:" + (featureTime + 60_000));
		// Merge request mode compares master's head with the feature's head.
		assertEquals("TESTED_CHURN", queryTestGap("master:HEAD", "feature:HEAD", true).get("feature"));
		git.checkout().setName("master").call();
		// A non-fast-forward merge without a commit; commit() then records it with both parents.
		git.merge().include(git.getRepository().resolve("feature")).setCommit(false)
				.setFastForward(MergeCommand.FastForwardMode.NO_FF).call();
		commit();
		retrieveGitChanges();
		// The upload names the merge commit by its id, so it keeps that commit's parents.
		request("upload " + PROJECT + " unit lcov " + git.getRepository().resolve("HEAD").getName() + " "
				+ writeFile("master.lcov", "SF:src/Main.java\nDA:3,0\nDA:7,2\nend_of_record\n"));
		// time is now the merge commit's time.
		awaitRun("ExternalAnalysisResultsPersister@master:" + time);
		assertEquals("TESTED_CHURN",
				queryTestGap("master:HEAD", String.valueOf(featureTime - 7_200_000), false).get("feature"));
		// The feature's head is the upload, already merged, so the merge-request query fails.
		Exception merged = assertThrows(Exception.class, () -> queryTestGap("master:HEAD", "feature:HEAD", true));
		assertEquals("Found no commits to be merged. Is the branch already merged?", merged.getMessage());
	}

	/**
	 * Analyses master's commit with branch analysis on, uploads a coverage report of its first method to partition
	 * "unit", analyses a later commit of master and the commit of a feature branch forked from it adding a method;
	 * returns that commit's time.
	 */
	private long forkFeature() throws Exception {
		// Without branch analysis the feature branch would not be analysed.
		connectorOptions.put("Enable branch analysis", "true");
		analyse(javaProfile(), "src/Main.java", MAIN);
		uploadAndAnalyse("unit", "lcov", time + 60_000, LCOV_REPORT);
		commit("README.md", "master");
		retrieveGitChanges();
		// The branch is created from master after the README commit.
		git.checkout().setCreateBranch(true).setName("feature").call();
		commit("src/Feature.java", "public class Feature {\n\tint feature(int x) {\n\t\treturn x * 2;\n\t}\n}\n");
		retrieveGitChanges();
		return time;
	}

	/**
	 * Returns the test gap states of the methods by name over all partitions, as the service's query gives it
	 * ({@link ITgaRequest#createRequest}) between the baseline and the end commit (in merge request mode from the
	 * baseline's branch to the end's).
	 */
	private Map<String, String> queryTestGap(String end, String baseline, boolean mergeRequest) throws Exception {
		IndexLayer indexLayer = server.getIndexLayer();
		// The proxy answers only these three methods by name; any other call returns null.
		ISolmeRioServiceInfo serviceInfo = (ISolmeRioServiceInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISolmeRioServiceInfo.class }, (proxy, method, arguments) -> Map.of("getProjectId",
						PROJECT, "getIndexLayer", indexLayer, "getProjectStorageSystem",
						indexLayer.openProjectStorageSystem(PROJECT)).get(method.getName()));
		// The constructor is not accessible, hence reflection; the parameter types must match its
		// declared order.
		Constructor<TgaRequestQueryOptions> options = TgaRequestQueryOptions.class.getDeclaredConstructor(
				boolean.class, String.class, boolean.class, UniformPath.class, String.class);
		options.setAccessible(true);
		Map<String, String> states = new TreeMap<>();
		for (AssessedMethodData method : ITgaRequest.createRequest(
				new CoverageSourceQueryParameters(List.of(), List.of(), true, false, false),
				new TimeIntervalBasedServiceQueryOptions(UnresolvedCommitDescriptor.valueOf(end),
						UnresolvedCommitDescriptor.valueOf(baseline)),
				options.newInstance(false, null, mergeRequest, UniformPathCompatibilityUtil.convert(""), null),
				new IssueTgaParameters(), serviceInfo).fetchAndAssessData().getMethods()) {
			states.put(method.getMethodName(), method.getTestGapState().name());
		}
		return states;
	}

	/** Returns the fully covered and the uncovered lines of src/Main.java by the partition at the head of master. */
	private String readCoverage(String partition) throws Exception {
		LineCoverageInfo coverage = openHead(LineCoverageIndex.class).getCoverageInfo(partition, "src/Main.java");
		// Set toString gives, for example, "[3] [7]".
		return coverage.getFullyCoveredLines() + " " + coverage.getUncoveredLines();
	}

	/** Returns the impacted tests at the head of the default branch as "partition test". */
	private Set<String> readImpactedTests() throws Exception {
		Set<String> tests = new HashSet<>();
		for (PartitionAndTest test : server.getIndexLayer()
				.openProjectIndex(PROJECT, ImpactedTestsIndex.class, HistoryAccessOption.readHead("master"))
				.getAllImpactedTests().keySet()) {
			tests.add(test.getPartition() + " " + test.getUniformPath());
		}
		return tests;
	}

	/**
	 * Findings of an uploaded report of an outside tool are findings of the file; uploaded non-code
	 * metrics are read as the service reads them, through their schema and metric directory (a
	 * folder's values summed).
	 */
	@Test
	void externalFindings() throws Exception {
		analyse(javaProfile(), "src/Main.java", MAIN);
		uploadAndAnalyse("lint", "generic_findings", time + 60_000, "[{\"path\": \"src/Main.java\", \"findings\": "
				+ "[{\"findingTypeId\": \"EXT-1\", \"message\": \"Magic number\", \"assessment\": \"RED\", "
				+ "\"startLine\": 3, \"endLine\": 3}]}]");
		// Findings are keyed by type id, path and line range.
		assertEquals("Magic number", readFindings("master").get("EXT-1 src/Main.java:3-3").getMessage());

		// Two entries under build: compile with count 3, time 2.5 and one RED, and link with count
		// 2.
		uploadAndAnalyse("process", "generic_non_code", time + 120_000, "[{\"path\": \"build/compile\", \"count\": 3, "
				+ "\"time\": 2.5, \"assessment\": {\"RED\": 1}}, {\"path\": \"build/link\", \"count\": 2}]");
		// Non-code paths live under the -non-code- prefix.
		String folder = "-non-code-/build";
		SchemaAwareStorageSystem storage = server.getIndexLayer().openProjectStorageSystem(PROJECT);
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(folder, storage);
		MetricDirectoryEntry entry = ResourceServiceUtils
				.openMetricDirectoryIndex(folder, storage, HistoryAccessOption.readHead("master")).getValue(folder);
		// Count sums to 3 + 2 = 5; Time and Assessment come from compile alone.
		assertEquals(5.0, entry.getValue(schema.getValuePosition("Count")));
		assertEquals(2.5, entry.getValue(schema.getValuePosition("Time")));
		assertEquals("[RED: 1]", entry.getValue(schema.getValuePosition("Assessment")).toString());
	}
}
