package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;

/**
 * The metric directory of a project, computed by the engine from the metrics of the files: the
 * files' values and the aggregates of their folders and the root, updated when a file changes.
 */
class MetricDirectoryTest extends AnalysisFamilyTestBase {

	/** A class with one statement. */
	static final String ONE_STATEMENT = "public class A {\n\tvoid f() {\n\t\tint x = 1;\n\t}\n}\n";

	/**
	 * With the coverable and covered lines exposed (public metrics, summed up the tree), folders and
	 * root hold the sums of the files below them and the line coverage of the sums (covered over
	 * coverable; 1 without coverable lines); a later commit adding statements to one file updates its
	 * folder and the root but not the other folder. The instance comparison reads the root's values.
	 */
	@Test
	void filesFoldersAndRoot() throws Exception {
		// B is A with the class renamed, so both files have the same single statement; C has none.
		analyse(coverageProfile(), "a/A.java", ONE_STATEMENT, "a/B.java", ONE_STATEMENT.replace("A", "B"),
				"b/C.java", "public class C {\n}\n");
		// values: coverable lines, covered lines, line coverage
		Map<String, List<Object>> directory = readDirectory();
		// The count is read from A rather than fixed, so it does not depend on how many lines the
		// analysis counts for one statement.
		double fileLines = (Double) directory.get("a/A.java").get(0);
		assertTrue(fileLines > 0, directory.toString());
		assertEquals(List.of(fileLines, 0.0, 0.0), directory.get("a/B.java"));
		// With no coverable lines, the coverage is 1, not 0 over 0.
		assertEquals(List.of(0.0, 0.0, 1.0), directory.get("b/C.java"));
		// Folder a sums its two files: 2 × fileLines coverable, 0 covered, so its coverage is 0.
		assertEquals(List.of(2 * fileLines, 0.0, 0.0), directory.get("a"));
		assertEquals(List.of(0.0, 0.0, 1.0), directory.get("b"));
		// The root sums a and b, and b adds nothing, so it equals a.
		assertEquals(List.of(2 * fileLines, 0.0, 0.0), directory.get(""));

		// Adds two statements to B only, so A and folder b stay as they were.
		commit("a/B.java", ONE_STATEMENT.replace("A", "B").replace("\t}\n}", "\t\tx++;\n\t\tx++;\n\t}\n}"));
		SchedulerCommunicator.scheduleExternallyStartedTrigger(server.getIndexLayer(), PROJECT,
				"repo-GitChangeRetriever");
		// Reading before this run finishes would still show the first commit's values.
		awaitRun("MetricDirectoryIndexSynchronizer@master:" + time);
		directory = readDirectory();
		double changedLines = (Double) directory.get("a/B.java").get(0);
		assertTrue(changedLines > fileLines, directory.toString());
		assertEquals(List.of(fileLines + changedLines, 0.0, 0.0), directory.get("a"));
		assertEquals(List.of(0.0, 0.0, 1.0), directory.get("b"));
		assertEquals(List.of(fileLines + changedLines, 0.0, 0.0), directory.get(""));
		// The comparison gives the value as a string under the metric's display name.
		assertEquals(String.valueOf(fileLines + changedLines),
				new MetricsComparisonContributor(server.getIndexLayer(), PROJECT, PROJECT, Long.MAX_VALUE)
						.createComparisonInput().getValues().get("Test Coverable Lines"));
	}

	/** Returns the Java profile with the coverable and covered lines exposed. */
	static AnalysisProfile coverageProfile() {
		AnalysisProfile profile = javaProfile();
		AnalysisGroup coverage = new AnalysisGroup("Test Coverage");
		coverage.setOptionValue("Expose Absolute Line Coverage", "true");
		QualityIndicator testing = new QualityIndicator("Testing");
		testing.addGroup(coverage);
		profile.addQualityIndicator(testing);
		return profile;
	}

	/** Returns the values of the metric directory's entries at the head of the master branch, by path. */
	private Map<String, List<Object>> readDirectory() throws Exception {
		// A TreeMap keeps the failure messages' dump ordered by path.
		Map<String, List<Object>> directory = new TreeMap<>();
		openHead(MetricDirectoryIndex.class).getAllEntries()
				.forEach((path, entry) -> directory.put(path, Arrays.asList(entry.getValues())));
		return directory;
	}
}
