package com.melnevo.index.repository.git.bitbucket.server;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.standin.BitbucketServerStandInServer;
import com.melnevo.index.repository.git.GitHostingTestBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;

/** A project on a repository of the Bitbucket Server stand-in. */
class BitbucketServerConnectorTest extends GitHostingTestBase {

	/** The Bitbucket Server stand-in. */
	private BitbucketServerStandInServer bitbucket;

	/** Starts the stand-in on a repository with an open pull request of "feature" into "main". */
	@BeforeEach
	void startBitbucket() throws Exception {
		createRepository("proj/repo");
		writeStandInFile("users.properties", "alice=secret\n");
		writeStandInFile("server.properties", "version=8.9.0\n");
		writeStandInFile("pull-requests/proj/repo/1.properties", "title=Add computation\nfrom=feature\nto=main\n");
		bitbucket = new BitbucketServerStandInServer(standInFolder, 0);
		bitbucket.start();
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopBitbucket() {
		bitbucket.stop();
	}

	/**
	 * The project on the repository registers its web hook and analyses both branches; the open pull
	 * request is synchronized, and its update request sets the review and build status (both read back
	 * through the API), the findings badge and a comment on the added method.
	 */
	@Test
	void pullRequestIsAnnotated() throws Exception {
		server.addAccount(new ExternalCredentials("bitbucket", bitbucket.getUrl(), "alice", "secret"));
		createProject(BitbucketServerRepositoryConnectorDescriptor.class, "alice",
				Map.of("Account", "bitbucket", "Repository name", "PROJ/repo", "Vote as build status", "true"));
		assertTrue(readStandInFile("webhooks/proj/repo.json").contains("api/bitbucket-server/web-hook"));
		String featureHead = assertBranchesAnalysed("proj/repo");

		assertMergeRequestSynchronized(BitbucketServerMergeRequestSynchronizer.class, "proj/repos/repo:1", featureHead);

		requestMergeRequestUpdate(BitbucketServerMergeRequestUpdateTrigger.class, "proj/repos/repo:1");
		String comments = awaitStandInFile("pull-requests/proj/repo/1/comments.json", "Commented-out code");
		assertTrue(comments.contains("Method name 'Compute_Value' does not follow the naming convention"));
		assertTrue(readThroughApi("/rest/api/1.0/projects/PROJ/repos/repo/pull-requests/1").contains("NEEDS_WORK"));
		assertTrue(readThroughApi("/rest/build-status/1.0/commits/" + featureHead).contains("2 new findings"));
		assertTrue(readStandInFile("pull-requests/proj/repo/1.properties").contains("2 added"));
	}

	/** Returns the stand-in's answer to Alice's GET of the path, as Bitbucket's REST API gives it. */
	private String readThroughApi(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(bitbucket.getUrl() + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** An unknown repository is answered as Bitbucket does and reported at project creation. */
	@Test
	void unknownRepositoryIsReported() throws Exception {
		server.addAccount(new ExternalCredentials("bitbucket", bitbucket.getUrl(), "alice", "secret"));
		assertCreationRefused("404",
				() -> createProject(BitbucketServerRepositoryConnectorDescriptor.class, "alice",
						Map.of("Account", "bitbucket", "Repository name", "PROJ/other")));
	}
}
