package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Shared setup of the tests of the code-hosting connectors: a started {@link StandInProjectServer}, a stand-in
 * folder holding a Git repository with a "main" and a "feature" branch, and project creation through the
 * program's project creation after registering the connector's descriptor, as a licensed instance would.
 */
public abstract class GitHostingTestBase {

	/** ID of the created projects. */
	protected static final String PROJECT_ID = "hosted";

	/** Time of the repository's commits (before the hours added to each). */
	private static final long COMMIT_TIME_MILLIS = 1_700_000_000_000L;

	/** The folder of the stand-in's data. */
	@TempDir
	protected File standInFolder;

	/** The folder of the server (storage and working directory). */
	@TempDir
	protected File serverFolder;

	/** The server. */
	protected StandInProjectServer server;

	/** Starts the server. */
	@BeforeEach
	void startServer() throws Exception {
		server = new StandInProjectServer(serverFolder);
	}

	/** Stops the server. */
	@AfterEach
	void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Creates the Git repository <code>repositories/&lt;name&gt;</code> of the stand-in folder: on
	 * "main" a Java class, on "feature" (forked from main) a commit adding a method, then one more
	 * commit on "main".
	 */
	protected void createRepository(String name) throws Exception {
		try (Git git = Git.init().setDirectory(new File(standInFolder, "repositories/" + name))
				.setInitialBranch("main").call()) {
			// The commits are one hour apart, so their times rise in the same order as they are
			// made.
			StandInProjectServer.commit(git, COMMIT_TIME_MILLIS + 3_600_000L, "Main class", "src/Main.java",
					"public class Main {\n\n\tpublic int value;\n}\n");
			// feature forks from main's only commit. The later commit on main makes the two branch
			// heads differ.
			git.checkout().setCreateBranch(true).setName("feature").call();
			StandInProjectServer.commit(git, COMMIT_TIME_MILLIS + 2 * 3_600_000L, "Add computation for #1",
					"src/Main.java", "public class Main {\n\n\tpublic int value;\n\n"
							+ "\tpublic int Compute_Value(int x) {\n\t\t// int y = x * 2;\n\t\treturn x;\n\t}\n}\n");
			// main is checked out again so that the third commit lands on main and not on feature.
			git.checkout().setName("main").call();
			StandInProjectServer.commit(git, COMMIT_TIME_MILLIS + 3 * 3_600_000L, "Other class", "src/Other.java",
					"public class Other {\n}\n");
		}
	}

	/**
	 * Waits until the engine has analysed what it found, asserts that the heads of "main" and
	 * "feature" of the stand-in's repository were analysed and returns the head of "feature".
	 */
	protected String assertBranchesAnalysed(String repositoryName) throws Exception {
		// Without branch names this waits for all pending analysis.
		server.awaitAnalysis();
		RepositoryRevisionIndex revisions = server.getIndexLayer().openProjectStorageSystem(PROJECT_ID)
				.openProjectIndex(RepositoryRevisionIndex.class, null);
		try (Git git = Git.open(new File(standInFolder, "repositories/" + repositoryName))) {
			for (String branch : new String[] { "main", "feature" }) {
				// resolve gives the commit a branch points to, and name() gives its hex id.
				String head = git.getRepository().resolve(branch).name();
				// get() fails the test if the head was never recorded as analysed.
				assertEquals(branch, revisions.getFirstCommit(head).get().getBranchName());
			}
			// The feature head is returned for the merge request assertions that follow.
			return git.getRepository().resolve("feature").name();
		}
	}

	/**
	 * Asks the engine to run the connector's merge request synchronizer now (through the server's run
	 * request) and asserts that the project's only merge request then has the identifier and head.
	 */
	protected void assertMergeRequestSynchronized(Class<?> synchronizer, String identifier, String head)
			throws Exception {
		// The run request names the synchronizer class by its binary name.
		server.request("run " + synchronizer.getName() + " " + PROJECT_ID);
		server.awaitAnalysis();
		List<MergeRequest> mergeRequests = server.getIndexLayer().openProjectStorageSystem(PROJECT_ID)
				.openProjectIndex(MergeRequestIndex.class, null).getAllMergeRequests();
		assertEquals(1, mergeRequests.size());
		// Identifier and head are joined into one string, so a single failure message shows both.
		assertEquals(identifier + " " + head, mergeRequests.get(0).identifier + " " + mergeRequests.get(0).sourceHead);
	}

	/** Asks the engine to run the trigger of the project now (as through the trigger channel) and waits. */
	protected void runTrigger(String name) throws Exception {
		server.scheduleTrigger(PROJECT_ID, name);
		server.awaitAnalysis();
	}

	/** Sends the request to update a merge request, as the platform's web hook does. */
	protected void requestMergeRequestUpdate(Class<?> updateTrigger, String mergeRequest) throws Exception {
		// This only schedules the job; callers must wait for analysis themselves.
		SchedulerCommunicator.scheduleExternalJob(server.getIndexLayer(),
				new JobDescriptor(PROJECT_ID, updateTrigger, null, mergeRequest));
	}

	/** Waits until the file of the stand-in folder holds the text and returns its content. */
	protected String awaitStandInFile(String path, String text) throws Exception {
		// The file may already exist before it holds the text, so both conditions are polled. The
		// content is read again after the wait.
		StandInProjectServer.waitFor(
				() -> new File(standInFolder, path).isFile() && readStandInFile(path).contains(text));
		return readStandInFile(path);
	}

	/** Writes a file of the stand-in folder. */
	protected void writeStandInFile(String path, String content) throws Exception {
		File file = new File(standInFolder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/** Reads a file of the stand-in folder. */
	protected String readStandInFile(String path) throws Exception {
		return Files.readString(new File(standInFolder, path).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Registers the descriptor (as a licensed instance would) and returns the configuration of a
	 * connector of its type with the given options.
	 */
	protected static ConnectorConfiguration connector(Class<? extends ConnectorDescriptorBase> descriptor,
			Map<String, String> options) throws Exception {
		// The descriptor is registered on every call, before the configuration names its type.
		StandInProjectServer.registerConnectors(descriptor);
		ConnectorConfiguration connector = new ConnectorConfiguration(
				descriptor.getDeclaredConstructor().newInstance().getTypeName());
		options.forEach(connector::setOptionValue);
		return connector;
	}

	/**
	 * Creates a Java project with a repository connector of the descriptor's type (default branch
	 * "main", branch analysis on, the given options) and the further connectors, through the program's
	 * project creation.
	 */
	protected void createProject(Class<? extends ConnectorDescriptorBase> descriptor, String username,
			Map<String, String> options, ConnectorConfiguration... otherConnectors) throws Exception {
		ConnectorConfiguration repository = connector(descriptor, options);
		// These three options are set after the given ones, so they replace any options of the
		// same name.
		repository.setOptionValue(ConnectorConfiguration.IDENTIFIER_OPTION_NAME, "repository");
		repository.setOptionValue("Default branch name", "main");
		repository.setOptionValue("Enable branch analysis", "true");
		ProjectConfiguration configuration = new ProjectConfiguration("Hosted project", PROJECT_ID, null);
		// The profile covers Java only, with only the MELNEVO tool.
		configuration.setEmbeddedProfile(new AnalysisProfile("Java profile", EnumSet.of(ELanguage.JAVA),
				EnumSet.of(EAnalysisTool.MELNEVO)));
		configuration.addConnector(repository);
		// The further connectors are added by the project creation, next to the repository
		// connector.
		server.createProject(configuration, Optional.of(username), EInitializationReason.PROJECT_CREATION,
				otherConnectors);
	}
}
