/*
 * Serves revision pages of work item 42 from a JDK HttpServer on the loopback address. It checks
 * that TfsWorkItemRevisionFetcher keeps requesting with a growing skip offset until a page comes
 * back empty. The handler records each request's query and authorization header in requests, so
 * the test can check both how many requests were made and what was sent. From the three revisions
 * returned, it checks how assignees in different JSON shapes are read, along with the state, a
 * change time with a fraction of a second, and the parent id from the relations.
 */
package com.melnevo.index.issues.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Fetches the revisions of a work item page by page from a local stand-in of the work item REST API. */
class TfsWorkItemRevisionFetcherTest {

	/** Revision pages by skip offset; the third request gets an empty page. */
	private static final String[] PAGES = {
			"{\"count\":2,\"value\":[" + revision(1, "New", "2024-01-01T10:00:00Z", null) + ","
					+ revision(2, "Active", "2024-01-02T10:00:00Z", "{\"displayName\":\"Ann\",\"uniqueName\":\"ann@example.com\"}")
					+ "]}",
			"{\"count\":1,\"value\":[" + revision(3, "Closed", "2024-01-03T10:00:00.5Z", "\"Bob <corp\\\\bob>\"") + "]}",
			"{\"count\":0,\"value\":[]}" };

	/**
	 * Started before each test and stopped after it, so each test sees a fresh request handler.
	 */
	private HttpServer server;

	/** The query strings and authorization headers of the requests, in order. */
	private final List<String> requests = new ArrayList<>();

	/**
	 * A null assignee leaves System.AssignedTo out entirely; any other value is inserted as raw
	 * JSON, either an object or a quoted string. Every revision has id 42 and a reverse hierarchy
	 * relation whose URL ends in 7.
	 */
	private static String revision(int rev, String state, String changedDate, String assignee) {
		String assignedTo = "";
		if (assignee != null) {
			assignedTo = ",\"System.AssignedTo\":" + assignee;
		}
		return "{\"id\":42,\"rev\":" + rev + ",\"fields\":{\"System.State\":\"" + state
				+ "\",\"System.ChangedDate\":\"" + changedDate + "\"" + assignedTo + "},"
				+ "\"relations\":[{\"rel\":\"System.LinkTypes.Hierarchy-Reverse\",\"url\":\"http://tfs/_apis/wit/workItems/7\"}]}";
	}

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tfs/DefaultCollection/_apis/wit/workitems/42/revisions", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			requests.add(query + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// Takes the digits after $skip=; if the query has no $skip, replaceAll leaves it
			// unchanged and parseInt throws.
			int skip = Integer.parseInt(query.replaceAll(".*\\$skip=(\\d+).*", "$1"));
			// Skip 0 gets two revisions and skip 2, the count read so far, gets one; any other
			// skip, here 3, gets the empty page.
			String page = PAGES[2];
			if (skip == 0) {
				page = PAGES[0];
			} else if (skip == 2) {
				page = PAGES[1];
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The body length is known in advance, so the response is sent with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/** All pages are read until an empty one; users, dates and the parent link are taken from each revision. */
	@Test
	void revisionsAreFetchedPageByPage() throws Exception {
		String url = "http://localhost:" + server.getAddress().getPort() + "/tfs/DefaultCollection";
		TfsWorkItemRevisionFetcher fetcher = new TfsWorkItemRevisionFetcher(
				new TfsHttpConnection(url, "user", "token", TimeoutRetryPolicy.SYSTEM_DEFAULT).createWorkItemRestClient());

		List<TfsWorkItem> revisions = fetcher.getRevisionsForIssue("42", "relations");

		assertEquals(3, revisions.size());
		// Three requests with skips 0, 2 and 3; the third returns an empty page and ends the
		// paging.
		assertEquals(3, requests.size());
		// The second request carries skip 2, the expand value passed to the fetcher, a fixed API
		// version and the fixed Basic header.
		assertEquals("$skip=2&$expand=relations&api-version=5.0 Basic dXNlcjp0b2tlbg==", requests.get(1));
		assertEquals("42", revisions.get(0).getId());
		assertNull(revisions.get(0).getAssignee());
		// For the object form of an assignee, its uniqueName is taken.
		assertEquals("ann@example.com", revisions.get(1).getAssignee());
		// The string form is returned as is: the JSON escaping reduces the doubled backslash to a
		// single one.
		assertEquals("Bob <corp\\bob>", revisions.get(2).getAssignee());
		assertEquals("Closed", revisions.get(2).getStatus());
		// The .5 fraction of revision 3's change time is kept as the trailing 500 milliseconds.
		assertEquals(1704276000500L, revisions.get(2).getUpdatedOnTimestamp());
		// The parent id is the last path segment of the Hierarchy-Reverse relation's URL.
		assertEquals("7", revisions.get(2).getParentId());
	}
}
