package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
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
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.MelnevoServer;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Runs the analysis of a project on a Git repository made by the test through the engine as the
 * server starts it. The Git connector is registered by the test, as the bundle does for a licensed
 * instance.
 */
class AnalysisEngineTest {

	/** ID of the project. */
	private static final String PROJECT = "engine-project";

	@TempDir
	File storageDirectory;

	@TempDir
	File repositoryDirectory;

	@TempDir
	File workingDirectory;

	private MelnevoServer server;

	private Git git;

	private long time = 1_700_000_000_000L;

	@BeforeEach
	void startServer() throws Exception {
		server = new MelnevoServer(storageDirectory);
		server.start();
		ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
		git = Git.init().setDirectory(repositoryDirectory).setInitialBranch("master").call();
	}

	@AfterEach
	void stopServer() throws Exception {
		git.close();
		server.stop();
	}

	/** Writes the files and commits them. */
	private void commit(String message, String... pathsAndContents) throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(repositoryDirectory, pathsAndContents[i]);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), pathsAndContents[i + 1], StandardCharsets.UTF_8);
		}
		git.add().addFilepattern(".").call();
		time += 3_600_000;
		PersonIdent author = new PersonIdent("Alice", "alice@example.com", new Date(time), TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
	}

	/** Creates the project on the repository through the project's creation code. */
	private void createProject() throws Exception {
		IndexLayer indexLayer = server.getIndexLayer();
		indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("repo", repositoryDirectory.toURI().toString()));
		MelnevoWorkingDirectoryOption option = new MelnevoWorkingDirectoryOption();
		option.workingDirectory = workingDirectory.getAbsolutePath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, option,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
		ProjectConfiguration configuration = new ProjectConfiguration("Engine project", PROJECT, "profile");
		configuration.setEmbeddedProfile(new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA, ELanguage.CPP),
				EnumSet.of(EAnalysisTool.MELNEVO)));
		ConnectorConfiguration connector = new ConnectorConfiguration("Git");
		connector.setOptionValue("Repository identifier", "repo");
		connector.setOptionValue("Account", "repo");
		connector.setOptionValue("Default branch name", "master");
		connector.setOptionValue("Enable branch analysis", "true");
		configuration.addConnector(connector);
		new ProjectCreator(indexLayer, new SpecificationLoader(), Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER).createProject(configuration);
	}

	/** Returns a method of twelve statements (long enough to count as clone). */
	private static String cloneBody(String name) {
		StringBuilder body = new StringBuilder("\tint " + name + "(int x) {\n");
		for (int i = 0; i < 12; i++) {
			body.append("\t\tx = x * " + (i + 2) + " + " + i + ";\n");
		}
		return body.append("\t\treturn x;\n\t}\n").toString();
	}

	/** Returns the tracked findings at the head of the branch as "group path:lines". */
	private List<String> readFindings(String branch) throws Exception {
		TrackedFindingsIndex index = server.getIndexLayer().openProjectIndex(PROJECT, TrackedFindingsIndex.class,
				HistoryAccessOption.readHead(branch));
		List<String> findings = new ArrayList<>();
		for (String path : index.getAllKeys()) {
			for (TrackedFinding finding : index.getValue(path)) {
				findings.add(finding.getGroupName() + " " + finding.getLocation());
			}
		}
		return findings;
	}

	/**
	 * The findings of the history of both branches: clones in Java and C++, commented-out code,
	 * a naming violation and a null dereference, with their locations; the branch is analysed after
	 * the commit it was forked from and has the findings of that commit.
	 */
	@Test
	void findingsOfBothBranches() throws Exception {
		commit("first", "src/Main.java", "public class Main {\n" + cloneBody("first") + cloneBody("second")
				+ "\tpublic void Bad_Name() {\n\t\tString s = null;\n\t\tSystem.out.println(s.length());\n\t}\n"
				+ "\t// int unused = compute(3);\n\t// if (unused > 2) { return; }\n}\n");
		commit("second", "src/util.cpp", "int add(int a, int b) {\n\treturn a + b;\n}\n" + cloneBody("third").replace("\tint", "int"));
		git.branchCreate().setName("feature").call();
		git.checkout().setName("feature").call();
		commit("feature", "src/Feature.java", "public class Feature {\n}\n");
		git.checkout().setName("master").call();
		commit("third", "src/Other.java", "public class Other {\n}\n");
		createProject();
		assertTrue(server.getAnalysisEngine().awaitIdle(Duration.ofMinutes(3)));

		List<String> findings = readFindings("master");
		assertTrue(findings.containsAll(List.of("Clones src/Main.java:2-16", "Clones src/Main.java:16-31",
				"Clones src/util.cpp:3-18", "JAVA src/Main.java:32-32", "Null pointer dereference src/Main.java:34-34",
				"Commented Out Code src/Main.java:36-37")), findings.toString());
		assertEquals(findings, readFindings("feature"));
	}
}
