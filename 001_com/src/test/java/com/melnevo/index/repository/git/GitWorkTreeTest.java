package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.MelnevoServer;
import com.melnevo.index.repository.FilesRetrieverFactory;
import com.melnevo.index.repository.RevisionResolverFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * A Git work tree made by the test (one commit on master), used in place through a file URI by the server's Git
 * connector, which the test registers as a licensed instance would.
 */
class GitWorkTreeTest {

	/** The work tree. */
	@TempDir
	File repository;

	/** The server. */
	private MelnevoServer server;

	/** The commit of the work tree. */
	private RevCommit commit;

	/** Commits a file to the work tree, starts the server with the sample profile and stores the account "repo". */
	@BeforeEach
	void setUp(@TempDir File storage) throws Exception {
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("master").call()) {
			new File(repository, "src").mkdirs();
			Files.writeString(new File(repository, "src/Main.java").toPath(), "class Main {\n}\n");
			git.add().addFilepattern(".").call();
			commit = git.commit().setMessage("first").call();
		}
		server = new MelnevoServer(storage);
		server.start();
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
		ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
		server.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("repo", repository.toURI().toString()));
	}

	/** Stops the server once its analyses are done. */
	@AfterEach
	void stopServer() throws Exception {
		assertTrue(server.getAnalysisEngine().awaitIdle(Duration.ofMinutes(2)));
		server.stop();
	}

	/** The files of the work tree's branch are listed for the project form, and nothing is written into it. */
	@Test
	void filesAreListedWithoutWritingIntoWorkTree() throws Exception {
		ConnectorConfiguration connector = new ConnectorConfiguration("Git");
		connector.setOptionValue("Default branch name", "master");
		assertEquals(List.of("src/Main.java"), List.copyOf(FilesRetrieverFactory
				.getFilesRetriever(ERepositoryConnector.GIT, server.getIndexLayer().openGlobalStorageSystem())
				.fetchFiles(false, "admin", new ExternalCredentials("repo", repository.toURI().toString()), connector,
						"preview")));
		assertEquals(Set.of(".git", "src"), Set.of(repository.list()));
	}

	/**
	 * A project loaded from a project file whose Git connector leaves out the options with defaults (e.g. the
	 * submodule recursion depth) resolves a revision of its repository to the commit on master.
	 */
	@Test
	void revisionIsResolvedForProjectFileLeavingOptionsOut(@TempDir File files) throws Exception {
		String element = "org.solmerio.engine.index.configuration.instance.ConnectorConfiguration";
		File projectFile = new File(files, "git.tsproject");
		Files.writeString(projectFile.toPath(), Files.readString(new File("samples/sample.tsproject").toPath())
				.replace("<connectors/>", "<connectors><" + element + "><options><entry><string>Account</string>"
						+ "<string>repo</string></entry><entry><string>Repository identifier</string><string>repo"
						+ "</string></entry></options><type>Git</type></" + element + "></connectors>"),
				StandardCharsets.UTF_8);
		assertTrue(server.loadFile(projectFile).isPresent());

		ConnectorConfiguration connector = ProjectConfigurationUtils
				.getProjectConfiguration("sample-project", server.getIndexLayer()).getConnectors().get(0);
		ISolmeRioServiceInfo serviceInfo = (ISolmeRioServiceInfo) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ISolmeRioServiceInfo.class },
				(proxy, method, arguments) -> method.getName().equals("getIndexLayer") ? server.getIndexLayer()
						: server.getIndexLayer().openGlobalStorageSystem());
		assertEquals(Optional.of(new CommitDescriptor("master", commit.getCommitTime() * 1000L)),
				RevisionResolverFactory.getRevisionResolver(serviceInfo, connector, "sample-project").get()
						.resolveToCommitDescriptor(commit.getName()));
	}
}
