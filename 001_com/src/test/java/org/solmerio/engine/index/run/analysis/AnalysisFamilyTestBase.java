package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.ServerRequests;
import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Base of the tests of one pipeline family each: a {@link StandInProjectServer}, the Git connector
 * registered by the test (as the bundle does for a licensed instance) and a Git repository of the
 * test's commits, analysed by a project created with the test's profile; uploads go through the
 * server's requests.
 */
abstract class AnalysisFamilyTestBase {

	/** ID of the project. */
	protected static final String PROJECT = "family-project";

	/** Holds the server's storage ({@code storage}), the repository ({@code repo}) and the clones ({@code work}). */
	@TempDir
	File directory;

	/** The server. */
	protected StandInProjectServer server;

	/** The Git repository analysed. */
	protected Git git;

	/** Time of the last commit (milliseconds since the epoch); each commit is an hour after the one before. */
	protected long time = 1_700_000_000_000L;

	/** Further options of the Git connector, by option name. */
	protected final Map<String, String> connectorOptions = new HashMap<>();

	/** Further connectors of the project. */
	protected final List<ConnectorConfiguration> otherConnectors = new ArrayList<>();

	/** Starts the server and creates the repository. */
	@BeforeEach
	void startServer() throws Exception {
		server = new StandInProjectServer(directory);
		// Tests read heads with readHead("master") and wait for runs named "...@master:...", so
		// the initial branch must be master.
		git = Git.init().setDirectory(new File(directory, "repo")).setInitialBranch("master").call();
	}

	/** Stops the server. */
	@AfterEach
	void stopServer() throws Exception {
		git.close();
		server.close();
	}

	/**
	 * Commits the files (paths and contents alternating), creates the project with the profile
	 * through the project's creation code and waits until its analysis is done.
	 */
	protected void analyse(AnalysisProfile profile, String... pathsAndContents) throws Exception {
		commit(pathsAndContents);
		createProjectAndAnalyse(profile);
	}

	/** Writes the files (paths and contents alternating) and commits them as Alice. */
	protected void commit(String... pathsAndContents) throws Exception {
		commitAs("Alice", "commit", pathsAndContents);
	}

	/**
	 * Writes the files (paths and contents alternating) and commits them as the author, an hour after
	 * the previous commit.
	 */
	protected void commitAs(String author, String message, String... pathsAndContents) throws Exception {
		// Advances before committing, so afterwards time holds the last commit's timestamp; the
		// first commit is at 1_700_003_600_000. Tests use it as CommitDescriptor("master", time).
		time += 3_600_000;
		StandInProjectServer.commitAs(git, author, time, message, pathsAndContents);
	}

	/** Creates the project with the profile through the project's creation code and waits until its analysis is done. */
	protected void createProjectAndAnalyse(AnalysisProfile profile) throws Exception {
		ProjectConfiguration configuration = new ProjectConfiguration("Family project", PROJECT, profile.getName());
		configuration.setEmbeddedProfile(profile);
		ConnectorConfiguration connector = server.gitConnector(new File(directory, "repo"));
		// Applied after gitConnector builds the connector, so these options override its values.
		// Every project this test creates gets them.
		connectorOptions.forEach(connector::setOptionValue);
		configuration.addConnector(connector);
		// otherConnectors is read only here, so tests must fill it before creating the project.
		server.createProject(configuration, Optional.empty(), EInitializationReason.OTHER,
				otherConnectors.toArray(new ConnectorConfiguration[0]));
		// Returns only once the engine is idle, so callers can read the indexes straight away.
		server.awaitAnalysis();
	}

	/** Returns a profile for Java analysed by the program's own analyses. */
	protected static AnalysisProfile javaProfile() {
		return new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), EnumSet.of(EAnalysisTool.MELNEVO));
	}

	/**
	 * Lets the Git connector look for new commits now, as a repository notification does, and waits
	 * until they are analysed.
	 */
	protected void retrieveGitChanges() throws Exception {
		server.retrieveGitChanges(PROJECT);
		server.awaitAnalysis();
	}

	/**
	 * Uploads the report to the partition at the given time of the default branch through the
	 * server's requests and waits until the upload is analysed as a commit.
	 */
	protected void uploadAndAnalyse(String partition, String format, long timestamp, String report)
			throws Exception {
		upload(partition, format, timestamp, report);
		// Run names are "trigger@commit", and the commit here prints as "master:timestamp". A
		// timestamp of 5000 waits for "ExternalAnalysisResultsPersister@master:5000".
		awaitRun("ExternalAnalysisResultsPersister@master:" + timestamp);
	}

	/** Uploads the report to the partition at the given time of the default branch through the server's requests. */
	protected void upload(String partition, String format, long timestamp, String report) throws Exception {
		// The request is one space-separated line. The report file name holds the timestamp and
		// format, so uploads at other times or in other formats do not overwrite each other's
		// file.
		request("upload " + PROJECT + " " + partition + " " + format + " " + timestamp + " "
				+ writeFile("report-" + timestamp + "-" + format, report));
	}

	/** Lets the server take the request, as a line of its standard input. */
	protected void request(String request) throws Exception {
		// Each call parses one request on a fresh reader fed as UTF-8 bytes, just as the server
		// reads a line of standard input.
		new ServerRequests(server.getIndexLayer(), new SpecificationLoader(), "test")
				.readRequests(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
	}

	/** Writes the file into the test's folder and returns its path. */
	protected String writeFile(String name, String content) throws Exception {
		File file = new File(directory, name);
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		return file.getAbsolutePath();
	}

	/** Waits until the worker log shows the run ("trigger@commit"), which the worker starts, and the engine is idle. */
	protected void awaitRun(String run) throws Exception {
		// Polls up to 600 times, 100 ms apart (about 60 s). A run shows in the worker log only
		// once the worker starts it, so awaitAnalysis alone could return before it exists.
		for (int i = 0; i < 600 && !readRuns().contains(run); i++) {
			Thread.sleep(100);
		}
		server.awaitAnalysis();
		// If the run never appeared, the message lists the runs that did.
		assertTrue(readRuns().contains(run), readRuns().toString());
	}

	/** Returns the runs of the project's worker log as "trigger@commit". */
	protected List<String> readRuns() throws Exception {
		List<String> runs = new ArrayList<>();
		for (ShortWorkerLog run : server.getIndexLayer().openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class,
				PROJECT).getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE)) {
			runs.add(run.getTriggerName() + "@" + run.getAnalyzedCommit());
		}
		return runs;
	}

	/** Opens the project index of the class at the head of the master branch. */
	protected <T> T openHead(Class<T> indexClass) throws Exception {
		return server.getIndexLayer().openProjectIndex(PROJECT, indexClass, HistoryAccessOption.readHead("master"));
	}

	/** Returns the tracked findings at the head of the master branch as "group path:lines". */
	protected Set<String> readFindings() throws Exception {
		return readFindings("master").keySet();
	}

	/** Returns the tracked findings at the head of the branch by "group path:lines". */
	protected Map<String, TrackedFinding> readFindings(String branch) throws Exception {
		TrackedFindingsIndex index = server.getIndexLayer().openProjectIndex(PROJECT, TrackedFindingsIndex.class,
				HistoryAccessOption.readHead(branch));
		// Sorted keys keep assertion messages stable. Findings with the same group and location
		// keep only the last one read.
		Map<String, TrackedFinding> findings = new TreeMap<>();
		for (String path : index.getAllKeys()) {
			for (TrackedFinding finding : index.getValue(path)) {
				// For example "JAVA src/Main.java:2-2".
				findings.put(finding.getGroupName() + " " + finding.getLocation(), finding);
			}
		}
		return findings;
	}
}
