/*
 * Checks GitLabClient against an in-process HTTP server on the loopback address that answers every
 * project path. The server is rebuilt for each test on a free port. The paging test uses the
 * default handler, which serves two pages linked by Link headers. The note test replaces it with a
 * handler that records the request body.
 */
package com.melnevo.index.repository.git.gitlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lists the open merge requests of a project from a local stand-in of the GitLab REST API. */
class GitLabClientTest {

	private HttpServer server;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so runs don't clash; the real port is read back
		// later through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/v4/projects/", exchange -> {
			// The Link URLs are built from the bound port so that the client's follow-up request
			// comes back to this server.
			String base = "http://localhost:" + server.getAddress().getPort()
					+ "/api/v4/projects/group%2Fproject/merge_requests?state=opened&scope=all&per_page=100";
			String body;
			// Any request whose query lacks page=2, including the client's first one, gets page
			// one.
			if (exchange.getRequestURI().getRawQuery().contains("page=2")) {
				// Page two offers prev and first but no next link, and that is what ends the
				// paging.
				exchange.getResponseHeaders().add("Link",
						"<" + base + "&page=1>; rel=\"prev\", <" + base + "&page=1>; rel=\"first\"");
				body = "[{\"iid\":3,\"title\":\"third\"}]";
			} else {
				exchange.getResponseHeaders().add("Link",
						"<" + base + "&page=2>; rel=\"next\", <" + base + "&page=1>; rel=\"first\"");
				body = "[{\"iid\":1,\"title\":\"first\"},{\"iid\":2,\"title\":\"second\"}]";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/** The "next" links of the answers are followed until the last page. */
	@Test
	void openMergeRequestsOfAllPagesAreListed() throws Exception {
		GitLabClient client = new GitLabClient("http://localhost:" + server.getAddress().getPort(), "token");

		List<GitLabMergeRequest> mergeRequests = client.listOpenMergeRequests("group/project");

		// 1, 2, 3 are the iids of page one followed by page two, so the order of the pages is
		// checked as well.
		assertEquals(List.of(1, 2, 3), mergeRequests.stream().map(GitLabMergeRequest::getId).collect(Collectors.toList()));
	}

	/** A discussion note with accented and non-Latin letters reaches GitLab as UTF-8, as its header declares. */
	@Test
	void discussionNoteIsSentAsUtf8() throws Exception {
		StringBuilder received = new StringBuilder();
		// The paging handler is removed first so the recording handler can take the same path.
		server.removeContext("/api/v4/projects/");
		server.createContext("/api/v4/projects/", exchange -> {
			// The body is decoded as UTF-8, so text sent in another charset would not contain the
			// expected string.
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(201, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("{}".getBytes(StandardCharsets.UTF_8));
			}
		});
		GitLabClient client = new GitLabClient("http://localhost:" + server.getAddress().getPort(), "token");

		// The escapes encode to two-byte and three-byte UTF-8 sequences.
		client.createMergeRequestDiscussion("group/project", 1, new GitLabNote("Gr\u00f6\u00dfe \u540d\u524d", null));

		assertTrue(received.toString().contains("Gr\u00f6\u00dfe \u540d\u524d"), received.toString());
	}
}
