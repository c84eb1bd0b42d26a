package com.melnevo.index.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.MelnevoServer;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.git.GitChangeRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.function.Executable;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * The server in a folder with the sample analysis profile, a base URL and a working directory, on which a test
 * creates projects with connectors to stand-ins and lets the engine analyse them. The licence stays in force: the
 * test registers the connectors' descriptors itself, as the bundle context of a licensed instance would.
 */
public class StandInProjectServer implements AutoCloseable {

	/** How long the engine may take to analyse a project. */
	private static final Duration ANALYSIS_TIMEOUT = Duration.ofMinutes(3);

	/** Time of the commit of {@link #createIssueProject} that names the issue. */
	public static final long ISSUE_COMMIT_TIME = 1_700_003_600_000L;

	/** Writes options and accounts as JSON of their fields, as the server's requests read them. */
	private static final ObjectMapper JSON = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	/** The server. */
	private final MelnevoServer server;

	/** Starts the server in the folder (storage and working directory below it). */
	public StandInProjectServer(File directory) throws Exception {
		// Storage goes into the "storage" subfolder and the working directory into "work", both
		// inside the given folder.
		server = new MelnevoServer(new File(directory, "storage"));
		server.start();
		// createProject names the profile "Sample Java profile", so a profile is loaded before any
		// project is created.
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
		BaseUrlOption baseUrl = new BaseUrlOption();
		baseUrl.baseUrl = "http://127.0.0.1:8080/";
		// Options go through the server's request, the same way a running server receives them.
		setServerOption(BaseUrlOption.OPTION_NAME, baseUrl);
		MelnevoWorkingDirectoryOption workingDirectory = new MelnevoWorkingDirectoryOption();
		workingDirectory.workingDirectory = new File(directory, "work").getAbsolutePath();
		setServerOption(MelnevoWorkingDirectoryOption.OPTION_NAME, workingDirectory);
	}

	/** Stores a server option through the server's request. */
	public void setServerOption(String name, IOption option) throws Exception {
		// A single request line holds "option server", the option's name and the option as JSON.
		// The JSON is built from fields only, because the mapper ignores getters.
		request("option server " + name + " " + JSON.writeValueAsString(option));
	}

	/** Feeds the requests to the server, as on its standard input. */
	public void request(String... lines) throws IOException {
		// The lines are joined with newlines and encoded as UTF-8, so several requests can go in
		// one call, one per line.
		server.readRequests(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
	}

	/** Returns the server's index layer. */
	public IndexLayer getIndexLayer() {
		return server.getIndexLayer();
	}

	/** Stores the account and registers the connectors' descriptors. */
	@SafeVarargs
	public final void addAccount(ExternalCredentials account, Class<? extends ConnectorDescriptorBase>... descriptors)
			throws Exception {
		// The account is written with the same field-only mapper as the options.
		request("account " + JSON.writeValueAsString(account));
		registerConnectors(descriptors);
	}

	/** Registers the connectors' descriptors, as the bundle context of a licensed instance would. */
	@SafeVarargs
	public static void registerConnectors(Class<? extends ConnectorDescriptorBase>... descriptors) {
		for (Class<? extends ConnectorDescriptorBase> descriptor : descriptors) {
			// Descriptors are registered in the registry reached through getInstance, not in this
			// server object.
			ConfigRegistry.getInstance().addConnectorDescriptor(descriptor);
		}
	}

	/** Returns a connector of the type with the account and the options (name, value, name, value, ...). */
	public static ConnectorConfiguration connector(String type, String account, String... optionsAndValues) {
		ConnectorConfiguration connector = new ConnectorConfiguration(type);
		connector.setOptionValue("Account", account);
		// Arguments come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// when the last name is read.
		for (int i = 0; i < optionsAndValues.length; i += 2) {
			connector.setOptionValue(optionsAndValues[i], optionsAndValues[i + 1]);
		}
		return connector;
	}

	/**
	 * Stores the account "git" of the Git repository in the folder (used in place) and returns the connector of a
	 * project to it (repository "repo", master analysed).
	 */
	public ConnectorConfiguration gitConnector(File repository) throws Exception {
		// The account's URL is the file URI of the repository folder.
		addAccount(new ExternalCredentials("git", repository.toURI().toString()),
				GitRepositoryConnectorDescriptor.class);
		// The connector's account "git" must match the account stored just above.
		return connector("Git", "git", "Repository identifier", "repo", "Default branch name", "master");
	}

	/**
	 * Creates the Git repository "repository" in the folder with two classes, the second committed with the message
	 * naming an issue (at {@link #ISSUE_COMMIT_TIME}), creates the project on it with the issue tracker's connector
	 * and waits until master is analysed. Returns the repository, which the caller closes.
	 */
	public Git createIssueProject(File directory, String projectId, String message, ConnectorConfiguration tracker)
			throws Exception {
		// The branch is named master because the connector's default branch and awaitAnalysis both
		// refer to it.
		Git git = Git.init().setDirectory(new File(directory, "repository")).setInitialBranch("master").call();
		// The first commit is one hour (3,600,000 ms) before ISSUE_COMMIT_TIME, so the issue
		// commit is the later one and becomes the head of master.
		commit(git, ISSUE_COMMIT_TIME - 3_600_000L, "first", "src/A.java", "public class A {\n}\n");
		commit(git, ISSUE_COMMIT_TIME, message, "src/B.java", "public class B {\n}\n");
		// The connector gets the work tree of the repository.
		createProject(projectId, gitConnector(git.getRepository().getWorkTree()), tracker);
		awaitAnalysis(projectId, "master");
		return git;
	}

	/** Checks that the issue is in the project's issue index with the subject and state, mapped to the commits. */
	public void assertIssue(String projectId, String issueId, String subject, boolean closed,
			CommitDescriptor... commits) throws Exception {
		MelnevoIssue issue = server.getIndexLayer().openNonHistorizedProjectIndex(IssueIndex.class, projectId)
				.getValue(issueId);
		assertEquals(subject, issue.getSubject());
		assertEquals(closed, issue.isClosed());
		// The mapped commits must match in this order, not only as a set.
		assertEquals(List.of(commits), server.getIndexLayer()
				.openNonHistorizedProjectIndex(RepositoryCommitIssueMappingIndex.class, projectId)
				.getCommitsForIssue(issueId));
	}

	/** Lets the project's Git connector look for new commits now through the server's request. */
	public void retrieveGitChanges(String projectId) throws IOException {
		// The retriever is named by its fully qualified class name and runs for the given project.
		request("run " + GitChangeRetriever.class.getName() + " " + projectId);
	}

	/** Asks the engine to run the trigger of the project now, as through the trigger channel. */
	public void scheduleTrigger(String projectId, String trigger) {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(server.getIndexLayer(), projectId, trigger);
	}

	/** Creates the project with the connectors through the project's creation code, which validates them. */
	public void createProject(String projectId, ConnectorConfiguration... connectors) throws Exception {
		ProjectConfiguration configuration = new ProjectConfiguration(projectId, projectId, "Sample Java profile");
		createProject(configuration, Optional.empty(), EInitializationReason.OTHER, connectors);
	}

	/** Creates the project of the configuration with the connectors through the project's creation code. */
	public void createProject(ProjectConfiguration configuration, Optional<String> user, EInitializationReason reason,
			ConnectorConfiguration... connectors) throws Exception {
		for (ConnectorConfiguration connector : connectors) {
			configuration.addConnector(connector);
		}
		// The creator validates the connectors. An invalid one fails here with
		// ProjectConfigurationException, which is what assertCreationRefused checks.
		new ProjectCreator(server.getIndexLayer(), new SpecificationLoader(), user, reason).createProject(configuration);
	}

	/** Waits until the engine has analysed what it found. */
	public void awaitAnalysis() throws InterruptedException {
		// Fails if the engine is not idle within ANALYSIS_TIMEOUT (three minutes).
		assertTrue(server.getAnalysisEngine().awaitIdle(ANALYSIS_TIMEOUT));
	}

	/** Waits until the engine has analysed what it found, and checks that it analysed the branches up to their heads. */
	public void awaitAnalysis(String projectId, String... branches) throws Exception {
		awaitAnalysis();
		BranchAnalysisStateIndex states = server.getIndexLayer()
				.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
		for (String branch : branches) {
			// LIVE_ANALYSIS means the branch is analysed up to its head. The branch name is the
			// failure message.
			assertEquals(EAnalysisState.LIVE_ANALYSIS, states.getAnalysisState(branch).getState(), branch);
		}
	}

	/**
	 * Sends the job to the worker as an outside request (e.g. a web hook) does and waits until the worker has run it
	 * (seen from its status in the worker index, or from the condition that the job's work makes true).
	 */
	public void runJob(JobDescriptor job, Callable<Boolean> done) throws Exception {
		SchedulerCommunicator.scheduleExternalJob(server.getIndexLayer(), job);
		// The job's own condition is awaited first. After that the test waits until no worker has
		// a running thread, so the job's remaining work has ended too.
		waitFor(done);
		// allMatch is also true when no worker status is listed.
		waitFor(() -> server.getIndexLayer().openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess()
				.listAll().stream().allMatch(status -> status.getThreadStatuses().isEmpty()));
	}

	/** Waits (at most a minute) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is one minute ahead. The condition is checked every 100 ms and the
		// assertion fails once the deadline has passed with the condition still false.
		long end = System.currentTimeMillis() + Duration.ofMinutes(1).toMillis();
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met within a minute");
			Thread.sleep(100);
		}
	}

	/** Writes the files (path, content, path, content, ...) into the work tree and commits them at the given time. */
	public static RevCommit commit(Git git, long time, String message, String... pathsAndContents) throws Exception {
		// The author is fixed. Use commitAs to choose one.
		return commitAs(git, "Alice", time, message, pathsAndContents);
	}

	/** Writes the files (path, content, path, content, ...) into the work tree and commits them as the author. */
	public static RevCommit commitAs(Git git, String author, long time, String message, String... pathsAndContents)
			throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(git.getRepository().getWorkTree(), pathsAndContents[i]);
			// Parent folders are created for nested paths such as src/A.java.
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), pathsAndContents[i + 1], StandardCharsets.UTF_8);
		}
		// The pattern "." stages every file in the work tree, including files written earlier but
		// not committed.
		git.add().addFilepattern(".").call();
		// Author and committer are the same person. The e-mail is built from the lower-cased name,
		// and the time is in UTC, so the commit time is exactly the given milliseconds.
		PersonIdent person = new PersonIdent(author, author.toLowerCase() + "@example.com", new Date(time),
				TimeZone.getTimeZone("UTC"));
		return git.commit().setMessage(message).setAuthor(person).setCommitter(person).call();
	}

	/** Checks that the project creation is refused with a message that contains the expected text. */
	public static void assertCreationRefused(String expected, Executable creation) {
		ProjectConfigurationException exception = assertThrows(ProjectConfigurationException.class, creation);
		// The full message is the failure text, so a mismatch shows why creation was refused.
		assertTrue(exception.getMessage().contains(expected), exception.getMessage());
	}

	/** Stops the server. */
	@Override
	public void close() throws Exception {
		server.stop();
	}
}
