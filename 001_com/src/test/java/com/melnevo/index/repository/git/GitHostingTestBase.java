package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.MelnevoServer;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.IOption;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Shared setup of the tests of the code-hosting connectors: a started server in a temporary
 * storage, a stand-in folder holding a Git repository with a "main" and a "feature" branch, and
 * project creation through the program's {@link ProjectCreator} after registering the connector's
 * descriptor, as a licensed instance would.
 */
public abstract class GitHostingTestBase {

	/** ID of the created projects. */
	protected static final String PROJECT_ID = "hosted";

	/** Time of the repository's commits (before the hours added to each). */
	private static final long COMMIT_TIME_MILLIS = 1_700_000_000_000L;

	/** The folder of the stand-in's data. */
	@TempDir
	protected File standInFolder;

	/** The storage of the server. */
	@TempDir
	protected File storageFolder;

	/** The working directory of the server (the clones of the repositories). */
	@TempDir
	protected File workingFolder;

	/** The server. */
	protected MelnevoServer server;

	/** Starts the server. */
	@BeforeEach
	void startServer() throws Exception {
		server = new MelnevoServer(storageFolder);
		server.start();
		setServerOption(BaseUrlOption.OPTION_NAME, baseUrlOption());
		MelnevoWorkingDirectoryOption workingDirectory = new MelnevoWorkingDirectoryOption();
		workingDirectory.workingDirectory = workingFolder.getAbsolutePath();
		setServerOption(MelnevoWorkingDirectoryOption.OPTION_NAME, workingDirectory);
	}

	/** Stops the server. */
	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	/** Returns the server's base URL option, which web-hook connectors need. */
	private static BaseUrlOption baseUrlOption() {
		BaseUrlOption option = new BaseUrlOption();
		option.baseUrl = "http://127.0.0.1:8080/";
		return option;
	}

	/** Returns the server's index layer. */
	protected IndexLayer getIndexLayer() {
		return server.getIndexLayer();
	}

	/** Stores a server option. */
	protected void setServerOption(String name, IOption option) throws Exception {
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, name, null, option,
				getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
	}

	/** Stores an account of the server. */
	protected void storeAccount(String name, String url, String username, String password) throws Exception {
		getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials(name, url, username, password));
	}

	/**
	 * Creates the Git repository <code>repositories/&lt;name&gt;</code> of the stand-in folder: on
	 * "main" a Java class, on "feature" (forked from main) a commit adding a method, then one more
	 * commit on "main".
	 */
	protected void createRepository(String name) throws Exception {
		File directory = new File(standInFolder, "repositories/" + name);
		try (Git git = Git.init().setDirectory(directory).setInitialBranch("main").call()) {
			commit(git, directory, "src/Main.java", "public class Main {\n\n\tpublic int value;\n}\n", "Main class", 1);
			git.checkout().setCreateBranch(true).setName("feature").call();
			commit(git, directory, "src/Main.java", "public class Main {\n\n\tpublic int value;\n\n"
					+ "\tpublic int Compute_Value(int x) {\n\t\t// int y = x * 2;\n\t\treturn x;\n\t}\n}\n",
					"Add computation for #1", 2);
			git.checkout().setName("main").call();
			commit(git, directory, "src/Other.java", "public class Other {\n}\n", "Other class", 3);
		}
	}

	/** Writes a file and commits it the given number of hours after a fixed time. */
	private static void commit(Git git, File directory, String path, String content, String message, int hour)
			throws Exception {
		File file = new File(directory, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		git.add().addFilepattern(path).call();
		PersonIdent author = new PersonIdent("Alice", "alice@example.org",
				new Date(COMMIT_TIME_MILLIS + hour * 3_600_000L), TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
	}

	/** Lets the engine analyse until it is idle. */
	protected void awaitAnalysis() throws Exception {
		assertTrue(server.getAnalysisEngine().awaitIdle(Duration.ofMinutes(3)));
	}

	/**
	 * Asserts that the heads of "main" and "feature" of the stand-in's repository were analysed and
	 * returns the head of "feature".
	 */
	protected String assertBranchesAnalysed(String repositoryName) throws Exception {
		RepositoryRevisionIndex revisions = getIndexLayer().openProjectStorageSystem(PROJECT_ID)
				.openProjectIndex(RepositoryRevisionIndex.class, null);
		try (Git git = Git.open(new File(standInFolder, "repositories/" + repositoryName))) {
			for (String branch : new String[] { "main", "feature" }) {
				String head = git.getRepository().resolve(branch).name();
				assertEquals(branch, revisions.getFirstCommit(head).get().getBranchName());
			}
			return git.getRepository().resolve("feature").name();
		}
	}

	/**
	 * Asks the engine to run the connector's merge request synchronizer now (as through the trigger
	 * channel) and asserts that the project's only merge request then has the identifier and head.
	 */
	protected void assertMergeRequestSynchronized(Class<?> synchronizer, String identifier, String head)
			throws Exception {
		runTrigger("repository-" + synchronizer.getSimpleName());
		List<MergeRequest> mergeRequests = getIndexLayer().openProjectStorageSystem(PROJECT_ID)
				.openProjectIndex(MergeRequestIndex.class, null).getAllMergeRequests();
		assertEquals(1, mergeRequests.size());
		assertEquals(identifier + " " + head, mergeRequests.get(0).identifier + " " + mergeRequests.get(0).sourceHead);
	}

	/** Asks the engine to run the trigger of the project now (as through the trigger channel) and waits. */
	protected void runTrigger(String name) throws Exception {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getIndexLayer(), PROJECT_ID, name);
		awaitAnalysis();
	}

	/** Sends the request to update a merge request, as the platform's web hook does. */
	protected void requestMergeRequestUpdate(Class<?> updateTrigger, String mergeRequest) throws Exception {
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(PROJECT_ID, updateTrigger, null, mergeRequest));
	}

	/** Waits until the file of the stand-in folder holds the text and returns its content. */
	protected String awaitStandInFile(String path, String text) throws Exception {
		File file = new File(standInFolder, path);
		for (int i = 0; i < 600 && !(file.isFile() && readStandInFile(path).contains(text)); i++) {
			Thread.sleep(100);
		}
		assertTrue(file.isFile(), path);
		String content = readStandInFile(path);
		assertTrue(content.contains(text), content);
		return content;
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
		ConfigRegistry.getInstance().addConnectorDescriptor(descriptor);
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
		repository.setOptionValue(ConnectorConfiguration.IDENTIFIER_OPTION_NAME, "repository");
		repository.setOptionValue("Default branch name", "main");
		repository.setOptionValue("Enable branch analysis", "true");
		ProjectConfiguration configuration = new ProjectConfiguration("Hosted project", PROJECT_ID, null);
		configuration.setEmbeddedProfile(new AnalysisProfile("Java profile", EnumSet.of(ELanguage.JAVA),
				EnumSet.of(EAnalysisTool.MELNEVO)));
		configuration.addConnector(repository);
		for (ConnectorConfiguration connector : otherConnectors) {
			configuration.addConnector(connector);
		}
		new ProjectCreator(getIndexLayer(), new SpecificationLoader(), Optional.of(username),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION).createProject(configuration);
	}
}
