package com.melnevo.index.repository.git.bitbucket.cloud;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.standin.BitbucketCloudStandInServer;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.GitHostingTestBase;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

/** A project on a repository of the Bitbucket Cloud stand-in, reached through the app's installation. */
class BitbucketCloudConnectorTest extends GitHostingTestBase {

	/** The Bitbucket Cloud stand-in. */
	private BitbucketCloudStandInServer bitbucket;

	/**
	 * Starts the stand-in with the app installed on workspace "team", which has a repository with an
	 * open pull request, points the program at it and stores the installation as its installation
	 * event would.
	 */
	@BeforeEach
	void startBitbucket() throws Exception {
		createRepository("team/repo");
		writeStandInFile("app.properties", "key=melnevo\n");
		writeStandInFile("installations/client-1.properties", "workspace=team\nsecret=shared-secret\n");
		writeStandInFile("permissions.properties", "team/repo=alice\n");
		writeStandInFile("pullrequests/team/repo/1.properties",
				"title=Add computation\nsource=feature\ndestination=main\n");
		bitbucket = new BitbucketCloudStandInServer(standInFolder, 0);
		bitbucket.start();
		System.setProperty(BitbucketUtils.URL_PROPERTY, bitbucket.getUrl());
		server.getIndexLayer().openGlobalIndex(BitbucketCloudInstallationIndex.class)
				.addInstallation(JsonUtils.deserializeFromJson(
						"{\"clientKey\":\"client-1\",\"sharedSecret\":\"shared-secret\",\"principal\":{\"username\":\"team\"}}",
						BitbucketCloudInstallationIndex.BitbucketInstallation.class));
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopBitbucket() {
		System.clearProperty(BitbucketUtils.URL_PROPERTY);
		bitbucket.stop();
	}

	/**
	 * The project on the repository the installation reaches analyses both branches; the open pull
	 * request is synchronized, and its update request posts a failed build status on its head.
	 */
	@Test
	void pullRequestGetsBuildStatus() throws Exception {
		createProject(BitbucketCloudRepositoryConnectorDescriptor.class, "alice",
				Map.of("Repository name", "team/repo"));
		String featureHead = assertBranchesAnalysed("team/repo");

		assertMergeRequestSynchronized(BitbucketCloudMergeRequestSynchronizer.class, "team/repo:1", featureHead);

		requestMergeRequestUpdate(BitbucketCloudMergeRequestUpdateTrigger.class, "team/repo:1");
		String statuses = awaitStandInFile("statuses/team/repo/" + featureHead + ".json", "FAILED");
		assertTrue(statuses.contains("2 new findings"), statuses);
	}

	/** A shared secret that Bitbucket does not know is refused there and reported. */
	@Test
	void wrongSharedSecretIsReported() throws Exception {
		writeStandInFile("installations/client-1.properties", "workspace=team\nsecret=renewed-secret\n");
		assertCreationRefused("401",
				() -> createProject(BitbucketCloudRepositoryConnectorDescriptor.class, "alice",
						Map.of("Repository name", "team/repo")));
	}
}
