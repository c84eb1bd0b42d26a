package com.melnevo.index.repository.git.github;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.standin.GitHubStandInServer;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.github.GitHubBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.github.GitHubIssueSynchronizer;
import com.melnevo.index.repository.git.GitHostingTestBase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;

/** A project on a repository of the GitHub stand-in, reached through the server's GitHub app. */
class GitHubConnectorTest extends GitHostingTestBase {

	/** The GitHub stand-in. */
	private GitHubStandInServer gitHub;

	/**
	 * Starts the stand-in with the app installed on "octo", which has a repository with an open pull
	 * request.
	 */
	@BeforeEach
	void startGitHub() throws Exception {
		createRepository("octo/hello");
		writeStandInFile("app.properties", "id=42\n");
		writeStandInFile("installations.properties", "7=octo\n");
		writeStandInFile("collaborators.properties", "octo/hello=alice\n");
		writeStandInFile("server.properties", "version=3.9.0\n");
		writeStandInFile("pulls/octo/hello/1.properties", "title=Add computation\nhead=feature\nbase=main\n");
		gitHub = new GitHubStandInServer(standInFolder, 0);
		gitHub.start();
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopGitHub() {
		gitHub.stop();
	}

	/**
	 * Configures the server's GitHub app with a new key; the stand-in knows the public key of the
	 * app if it is the app's own.
	 */
	private void configureApp(boolean knownKey) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		KeyPair publishedKeyPair = knownKey ? keyPair : generator.generateKeyPair();
		writeStandInFile("app-public-key.pem", "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(publishedKeyPair.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n");
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = "42";
		app.serverUrl = gitHub.getUrl();
		app.privateKey = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(keyPair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		server.setServerOption(GitHubApplicationDescription.OPTION_NAME, app);
	}

	/**
	 * The project on the repository the app's installation reaches analyses both branches; the open
	 * pull request is synchronized, and its update request creates a check run that asks for action
	 * and annotates the added method.
	 */
	@Test
	void pullRequestGetsCheckRun() throws Exception {
		configureApp(true);
		createProject(GitHubRepositoryConnectorDescriptor.class, "alice", Map.of("Repository name", "octo/hello"));
		String featureHead = assertBranchesAnalysed("octo/hello");

		assertMergeRequestSynchronized(GitHubMergeRequestSynchronizer.class, "octo/hello:1", featureHead);

		requestMergeRequestUpdate(GitHubMergeRequestUpdateTrigger.class, "octo/hello:1");
		String checkRuns = awaitStandInFile("check-runs/octo/hello.json", featureHead);
		assertTrue(checkRuns.contains("\"conclusion\" : \"action_required\""), checkRuns);
		assertTrue(checkRuns.contains("[New] Method name 'Compute_Value' does not follow the naming convention"));
		assertTrue(checkRuns.contains("[New] Commented-out code"));
	}

	/**
	 * The issues of the repository, read with the issue tracker's account from GitHub's issue API,
	 * land in the issue index, mapped to the commit whose message names them.
	 */
	@Test
	void issuesAreSynchronized() throws Exception {
		configureApp(true);
		writeStandInFile("users.properties", "alice=password\n");
		writeStandInFile("issues/octo/hello/1.properties", "title=Compute values\nstate=open\nuser=alice\n"
				+ "created_at=2023-11-14T00:00:00Z\nupdated_at=2023-11-14T01:00:00Z\n");
		server.addAccount(new ExternalCredentials("issues", gitHub.getUrl() + "/octo/hello", "alice", "password"));
		System.setProperty(GitHubUtils.URL_PROPERTY, gitHub.getUrl());
		try {
			createProject(GitHubRepositoryConnectorDescriptor.class, "alice", Map.of("Repository name", "octo/hello"),
					connector(GitHubBugTrackerConnectorDescriptor.class,
							Map.of("Account", "issues", "Issue ID pattern", "#(\\d+)")));
			server.awaitAnalysis();
			runTrigger(GitHubIssueSynchronizer.class.getSimpleName());
		} finally {
			System.clearProperty(GitHubUtils.URL_PROPERTY);
		}

		MelnevoIssue issue = server.getIndexLayer().openNonHistorizedProjectIndex(IssueIndex.class, PROJECT_ID).getValue("1");
		assertEquals("Compute values by alice", issue.getSubject() + " by " + issue.getAuthor());
		assertEquals("feature", server.getIndexLayer().openNonHistorizedProjectIndex(RepositoryCommitIssueMappingIndex.class,
				PROJECT_ID).getCommitsForIssue("1").get(0).getBranchName());
	}

	/** A token signed with a key the app does not have is refused by GitHub and reported. */
	@Test
	void wrongAppKeyIsReported() throws Exception {
		configureApp(false);
		assertCreationRefused("401",
				() -> createProject(GitHubRepositoryConnectorDescriptor.class, "alice",
						Map.of("Repository name", "octo/hello")));
	}
}
