package com.melnevo.index.repository.git.gerrit;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static com.melnevo.index.connectors.StandInProjectServer.commit;
import static com.melnevo.index.connectors.StandInProjectServer.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gerrit.standin.GerritStandInServer;
import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;

/**
 * Projects with the Gerrit connector on the Gerrit stand-in: the project "proj" with two commits on master and the
 * open change 1 on top of them.
 */
class GerritConnectorTest {

	@TempDir
	File directory;

	/** The stand-in's folder. */
	private File data;

	/** The repository the commits are made in. */
	private Git source;

	/** Head of master. */
	private RevCommit master;

	/** The stand-in. */
	private GerritStandInServer gerrit;

	/** The Cookie header (or "null") of each change query the stand-in answered. */
	private final List<String> changeQueryCookies = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startStandIn() throws Exception {
		data = new File(directory, "gerrit");
		Git.init().setBare(true).setDirectory(new File(data, "git/proj.git")).call().close();
		source = Git.init().setDirectory(new File(directory, "source")).setInitialBranch("master").call();
		commit(source, 1_700_000_000_000L, "first", "src/A.java", "public class A {\n}\n");
		master = commit(source, 1_700_003_600_000L, "second", "src/B.java", "public class B {\n}\n");
		uploadPatchSet(1, 1_700_007_200_000L, "public class C {\n}\n");
		new File(data, "changes").mkdirs();
		Files.writeString(new File(data, "changes/1.properties").toPath(), "project=proj\nbranch=master\nstatus=NEW\n");
		Files.writeString(new File(data, "users.properties").toPath(), "bob=secret\n");
		gerrit = new GerritStandInServer(data, 0) {
			@Override
			protected void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/a/changes/")) {
					changeQueryCookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
				}
				super.handle(exchange);
			}
		};
		gerrit.start();
	}

	/** Uploads a patch set of change 1 (on master) with the content of src/C.java to the stand-in's repository. */
	private void uploadPatchSet(int patchSet, long time, String content) throws Exception {
		RevCommit change = commit(source, time, "third\n\nChange-Id: I0123456789abcdef0123456789abcdef01234567\n",
				"src/C.java", content);
		RefUpdate changeRef = source.getRepository().updateRef("refs/changes/01/1/" + patchSet);
		changeRef.setNewObjectId(change);
		changeRef.update();
		source.reset().setMode(ResetType.HARD).setRef(master.name()).call();
		source.push().setRemote(new File(data, "git/proj.git").toURI().toString())
				.setRefSpecs(new RefSpec("refs/heads/*:refs/heads/*"), new RefSpec("refs/changes/*:refs/changes/*"))
				.call();
	}

	@AfterEach
	void stopStandIn() {
		gerrit.stop();
		source.close();
	}

	/**
	 * Creates the project with the Gerrit connector, whose account has the given HTTP password, and the further
	 * options (name, value, name, value, ...).
	 */
	private void createProject(StandInProjectServer server, String password, String... optionsAndValues)
			throws Exception {
		server.addAccount(new ExternalCredentials("gerrit", gerrit.getUri().toString(), "bob", password),
				GerritRepositoryConnectorDescriptor.class);
		server.createProject("gerrit", connector("Gerrit", "gerrit", ArrayUtils.addAll(new String[] {
				"Repository identifier", "proj", "Project Name", "proj", "Default branch name", "master",
				"Enable branch analysis", "true" }, optionsAndValues)));
	}

	/**
	 * Master and the change are analysed; a new patch set, retrieved on request as the stand-in's events would
	 * cause, is recorded as open merge request and gets a vote and a comment on each of its new findings.
	 */
	@Test
	void analysesChangeAndReviewsNewPatchSet() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			createProject(server, "secret");
			server.awaitAnalysis("gerrit", "master", "gerrit-change-1");

			// Git keeps seconds, Gerrit milliseconds: the patch set is created after the last scan.
			Thread.sleep(1000);
			uploadPatchSet(2, System.currentTimeMillis(),
					"public class C {\n\t// int x = 1;\n\t// return x;\n\tpublic void Bad_Name() {\n\t}\n}\n");
			server.scheduleTrigger("gerrit", "proj-GerritChangeRetriever");
			File reviews = new File(data, "changes/1.reviews.json");
			StandInProjectServer.waitFor(reviews::isFile);
			server.awaitAnalysis();

			List<MergeRequest> mergeRequests = server.getIndexLayer()
					.openNonHistorizedProjectIndex(MergeRequestIndex.class, "gerrit").getAllMergeRequests();
			assertEquals(1, mergeRequests.size());
			assertEquals(1, mergeRequests.get(0).identifier.id);
			JsonNode review = new ObjectMapper().readTree(reviews).get(0);
			assertEquals("-1", review.at("/labels/Code-Review").asText(), review.toString());
			assertEquals(2, review.at("/comments/src~1C.java").size(), review.toString());
		}
	}

	/** The connector's session cookies go with the change queries of the analysis. */
	@Test
	void sendsConfiguredCookiesWithChangeQueries() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			createProject(server, "secret", "Cookies", "GerritAccount=session1");
			server.awaitAnalysis("gerrit", "master", "gerrit-change-1");

			assertEquals(List.of("GerritAccount=session1"), changeQueryCookies.stream().distinct().toList());
		}
	}

	/** A wrong HTTP password is refused by the server, and the project is not created. */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			assertCreationRefused("HTTP Status Code 401", () -> createProject(server, "wrong"));
		}
	}
}
