package com.melnevo.index.repository.git.azure_devops;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static com.melnevo.index.connectors.StandInProjectServer.commit;
import static com.melnevo.index.connectors.StandInProjectServer.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.microsoft.azure.devops.standin.AzureDevOpsStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * Projects with the Azure DevOps Git connector on the Azure DevOps stand-in: the repository "Proj/repo" with the
 * branches master and feature and the pull request 1 from feature to master.
 */
class AzureDevOpsGitConnectorTest {

	@TempDir
	File directory;

	/** The stand-in's folder. */
	private File data;

	/** Head of the feature branch. */
	private RevCommit featureHead;

	/** The stand-in. */
	private AzureDevOpsStandInServer azure;

	@BeforeEach
	void startStandIn() throws Exception {
		data = new File(directory, "azure");
		try (Git git = Git.init().setDirectory(new File(directory, "source")).setInitialBranch("master").call()) {
			commit(git, 1_700_000_000_000L, "first", "src/A.java", "public class A {\n}\n");
			commit(git, 1_700_003_600_000L, "second", "src/B.java", "public class B {\n}\n");
			git.checkout().setCreateBranch(true).setName("feature").call();
			featureHead = commit(git, 1_700_007_200_000L, "third", "src/C.java",
					"public class C {\n\t// int x = 1;\n\t// return x;\n\tpublic void Bad_Name() {\n\t}\n}\n");
			Git.cloneRepository().setURI(git.getRepository().getDirectory().toURI().toString()).setBare(true)
					.setCloneAllBranches(true).setDirectory(new File(data, "Proj/repo.git")).call().close();
		}
		new File(data, "Proj/repo.pullrequests").mkdirs();
		Files.writeString(new File(data, "Proj/repo.pullrequests/1.properties").toPath(),
				"title=Add C\nsource=feature\ntarget=master\nstatus=active\n");
		Files.writeString(new File(data, "users.properties").toPath(), "alice=secret\n");
		azure = new AzureDevOpsStandInServer(data, 0);
		azure.start();
	}

	@AfterEach
	void stopStandIn() {
		azure.stop();
	}

	/** Creates the project with the Azure DevOps Git connector, whose account has the given token. */
	private void createProject(StandInProjectServer server, String token) throws Exception {
		server.addAccount(new ExternalCredentials("azure", azure.getUri().toString(), "alice", token),
				AzureDevOpsGitRepositoryConnectorDescriptor.class);
		server.createProject("azure", connector("Azure DevOps Git", "azure", "Repository identifier", "repo",
				"Repository name", "Proj/repo", "Default branch name", "master", "Enable branch analysis", "true"));
	}

	/**
	 * The commits of both branches are analysed; the update request of the pull request (as the web hook sends it)
	 * puts it into the merge request index and gives it the status, the badge and a comment on each new finding.
	 */
	@Test
	void analysesBranchesAndAnnotatesPullRequest() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			createProject(server, "secret");
			server.awaitAnalysis("azure", "master", "feature");

			File threads = new File(data, "Proj/repo.pullrequests/1.threads.json");
			server.runJob(new JobDescriptor("azure", AzureDevOpsGitMergeRequestUpdateTrigger.class, null,
					new MergeRequestIdentifier("Proj/repo", 1).toString()), threads::isFile);

			List<MergeRequest> mergeRequests = server.getIndexLayer()
					.openNonHistorizedProjectIndex(MergeRequestIndex.class, "azure").getAllMergeRequests();
			assertEquals(1, mergeRequests.size());
			assertEquals(featureHead.name(), mergeRequests.get(0).sourceHead);
			ObjectMapper json = new ObjectMapper();
			JsonNode status = json.readTree(new File(data, "Proj/repo.pullrequests/1.statuses.json")).get(0);
			assertEquals("failed", status.get("state").asText());
			assertEquals("2 new Melnevo findings", status.get("description").asText());
			assertTrue(Files.readString(new File(data, "Proj/repo.pullrequests/1.properties").toPath())
					.contains("Melnevo findings"));
			List<String> comments = new ArrayList<>();
			for (JsonNode thread : json.readTree(threads)) {
				comments.add(thread.at("/threadContext/filePath").asText() + ":"
						+ thread.at("/threadContext/rightFileStart/line").asInt() + " "
						+ thread.at("/comments/0/content").asText());
			}
			Collections.sort(comments);
			assertEquals(2, comments.size(), comments.toString());
			assertTrue(comments.get(0).startsWith("/src/C.java:2 ") && comments.get(0).contains("Commented-out code"),
					comments.toString());
			assertTrue(comments.get(1).startsWith("/src/C.java:4 ") && comments.get(1).contains("Bad_Name"),
					comments.toString());
		}
	}

	/** A wrong personal access token is refused by the server, and the project is not created. */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			assertCreationRefused("401 Unauthorized", () -> createProject(server, "wrong"));
		}
	}
}
