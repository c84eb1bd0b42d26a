package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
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
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.MelnevoServer;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * Base of the tests of one pipeline family each: a server as {@link MelnevoServer} starts it, the
 * Git connector registered by the test (as the bundle does for a licensed instance) and a Git
 * repository with one commit, analysed by a project created with the test's profile.
 */
abstract class AnalysisFamilyTestBase {

	/** ID of the project. */
	protected static final String PROJECT = "family-project";

	/** Holds the server's storage ({@code storage}), the repository ({@code repo}) and the clones ({@code work}). */
	@TempDir
	File directory;

	/** The server. */
	protected MelnevoServer server;

	/** Starts the server and registers the Git connector. */
	@BeforeEach
	void startServer() throws Exception {
		server = new MelnevoServer(new File(directory, "storage"));
		server.start();
		ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
	}

	/** Stops the server. */
	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Commits the files (paths and contents alternating) to a new repository, creates the project
	 * with the profile through the project's creation code and waits until its analysis is done.
	 */
	protected void analyse(AnalysisProfile profile, String... pathsAndContents) throws Exception {
		File repositoryDirectory = new File(directory, "repo");
		try (Git git = Git.init().setDirectory(repositoryDirectory).setInitialBranch("master").call()) {
			for (int i = 0; i < pathsAndContents.length; i += 2) {
				File file = new File(repositoryDirectory, pathsAndContents[i]);
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), pathsAndContents[i + 1], StandardCharsets.UTF_8);
			}
			git.add().addFilepattern(".").call();
			git.commit().setMessage("files").call();
		}
		IndexLayer indexLayer = server.getIndexLayer();
		indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("repo", repositoryDirectory.toURI().toString()));
		MelnevoWorkingDirectoryOption option = new MelnevoWorkingDirectoryOption();
		option.workingDirectory = new File(directory, "work").getAbsolutePath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, option,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
		ProjectConfiguration configuration = new ProjectConfiguration("Family project", PROJECT, profile.getName());
		configuration.setEmbeddedProfile(profile);
		ConnectorConfiguration connector = new ConnectorConfiguration("Git");
		connector.setOptionValue("Repository identifier", "repo");
		connector.setOptionValue("Account", "repo");
		connector.setOptionValue("Default branch name", "master");
		configuration.addConnector(connector);
		new ProjectCreator(indexLayer, new SpecificationLoader(), Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER).createProject(configuration);
		assertTrue(server.getAnalysisEngine().awaitIdle(Duration.ofMinutes(3)));
	}

	/** Opens the project index of the class at the head of the master branch. */
	protected <T> T openHead(Class<T> indexClass) throws Exception {
		return server.getIndexLayer().openProjectIndex(PROJECT, indexClass, HistoryAccessOption.readHead("master"));
	}

	/** Returns the tracked findings at the head of the master branch as "group path:lines". */
	protected Set<String> readFindings() throws Exception {
		TrackedFindingsIndex index = openHead(TrackedFindingsIndex.class);
		Set<String> findings = new TreeSet<>();
		for (String path : index.getAllKeys()) {
			for (TrackedFinding finding : index.getValue(path)) {
				findings.add(finding.getGroupName() + " " + finding.getLocation());
			}
		}
		return findings;
	}
}
