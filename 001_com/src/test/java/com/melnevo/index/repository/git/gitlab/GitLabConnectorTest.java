package com.melnevo.index.repository.git.gitlab;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitlab.standin.GitLabStandInServer;
import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.repository.git.GitHostingTestBase;

import java.io.File;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;

/** A project on a GitLab project of the GitLab stand-in. */
class GitLabConnectorTest extends GitHostingTestBase {

	/** The GitLab stand-in. */
	private GitLabStandInServer gitLab;

	/** Starts the stand-in on a repository with an open merge request of "feature" into "main". */
	@BeforeEach
	void startGitLab() throws Exception {
		createRepository("group/project");
		// The token must equal the one of the account added in each test; the account given
		// "wrong" is refused with 401 Unauthorized.
		writeStandInFile("users.properties", "alice=token-1\n");
		writeStandInFile("merge_requests/group/project/1.properties",
				"title=Add computation\nsource_branch=feature\ntarget_branch=main\n");
		// Port 0 lets the server take a free port; getUrl then gives the address the accounts
		// point to.
		gitLab = new GitLabStandInServer(standInFolder, 0);
		gitLab.start();
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopGitLab() {
		gitLab.stop();
	}

	/**
	 * The project on the GitLab project registers its web hook and analyses both branches; the open
	 * merge request is synchronized, and its update request puts the findings badge into its
	 * description and a discussion on the added method; the structure findings of a long, deeply
	 * nested and complex method added on "feature" get one discussion worded by their assessment.
	 */
	@Test
	void mergeRequestIsAnnotated() throws Exception {
		// The method opens six nested blocks and then has 74 one-line branches, so it is long, six
		// deep and has many paths, as the structure discussion expects.
		StringBuilder deep = new StringBuilder("public class Deep {\n\tint deep(int x) {\n");
		for (int i = 0; i < 80; i++) {
			deep.append(i < 6 ? "\t\tif (x > " + i + ") {\n" : "\t\tif (x == " + i + ") x++;\n");
		}
		// Six closing braces, one for each block opened while i is below 6.
		deep.append("\t\t}}}}}}\n\t\treturn x;\n\t}\n}\n");
		try (Git git = Git.open(new File(standInFolder, "repositories/group/project"))) {
			// Committed on "feature" only, so the method is part of the merge request's changes.
			git.checkout().setName("feature").call();
			StandInProjectServer.commit(git, 1_700_014_400_000L, "Add deep method", "src/Deep.java", deep.toString());
		}
		server.addAccount(new ExternalCredentials("gitlab", gitLab.getUrl(), "alice", "token-1"));
		createProject(GitLabRepositoryConnectorDescriptor.class, "alice",
				Map.of("Account", "gitlab", "Repository name", "group/project"));
		assertTrue(readStandInFile("hooks/group/project.json").contains("api/gitlab/web-hook"));
		String featureHead = assertBranchesAnalysed("group/project");

		assertMergeRequestSynchronized(GitLabMergeRequestSynchronizer.class, "group/project:1", featureHead);

		requestMergeRequestUpdate(GitLabMergeRequestUpdateTrigger.class, "group/project:1");
		// Waits until this finding is written before the other contents are checked.
		String discussions = awaitStandInFile("merge_requests/group/project/1/discussions.json", "Commented-out code");
		assertTrue(discussions.contains("Method name 'Compute_Value' does not follow the naming convention"));
		assertTrue(discussions.contains("\"new_line\" : 5"));
		// Link targets are cut, so "[quite long](...)" is compared as "[quite long]" wherever the
		// link points.
		assertTrue(discussions.replaceAll("\\]\\([^)]*\\)", "]").contains("This method is [quite long] and [deeply "
				+ "nested] making it hard to test due to the [many paths] in the control flow. Consider extracting"));
		// The badge in the description counts seven added findings.
		assertTrue(readStandInFile("merge_requests/group/project/1.properties").contains("7 added"));
	}

	/** A wrong token is refused by GitLab and reported at project creation, and so is an unknown account. */
	@Test
	void wrongTokenIsReported() throws Exception {
		// Checked before any account exists, so the name cannot be found.
		assertCreationRefused("Unknown account: nosuch", () -> createProject(GitLabRepositoryConnectorDescriptor.class,
				"alice", Map.of("Account", "nosuch", "Repository name", "group/project")));
		server.addAccount(new ExternalCredentials("gitlab", gitLab.getUrl(), "alice", "wrong"));
		assertCreationRefused("401 Unauthorized",
				() -> createProject(GitLabRepositoryConnectorDescriptor.class, "alice",
						Map.of("Account", "gitlab", "Repository name", "group/project")));
	}
}
