/*
 * Fetches one window of Jira issues over HTTP as a Callable. call opens a client with a
 * five-minute timeout and sets startAt, maxResults and expand=changelog on the given URI builder.
 * It then downloads the JSON, parses it with JiraIssueParser in fault-tolerant mode and hands the
 * issues to the synchronizer. Failures are returned from call rather than thrown.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves Issues from Jira.
 */
public class JiraIssueRetriever implements Callable<Throwable> {

	/**
	 * Upper bound on maxResults per request; a wider window is cut to its first CHUNK_SIZE issues.
	 */
	public static final Integer CHUNK_SIZE = 100;

	private final URIBuilder uriBuilder;

	private final HttpClientContext context;

	private final JiraIssueParser issueParser;

	/**
	 * Start index in current processed chunk.
	 */
	private final int issueStartIndex;

	/**
	 * End index in current processed chunk.
	 */
	private final int issueEndIndex;

	/**
	 * Passed to the parser as history lower bounds: startTimestamp for issues the synchronizer
	 * does not know yet, lastScanTimestamp for known ones.
	 */
	private final long startTimestamp;
	private final long lastScanTimestamp;

	private final JiraSynchronizer synchronizer;

	public JiraIssueRetriever(URIBuilder uriBuilder, HttpClientContext context, JiraIssueParser issueParser,
			int startCurrentChunkIndex,
			int endCurrentChunkIndex, long startTimestamp, long lastScanTimestamp,
			JiraSynchronizer synchronizer) {
		this.uriBuilder = uriBuilder;
		this.context = context;
		this.issueParser = issueParser;
		this.issueStartIndex = startCurrentChunkIndex;
		this.issueEndIndex = endCurrentChunkIndex;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.synchronizer = synchronizer;
	}

	@Override
	public Throwable call() {
		try {
			int timeout = (int) DateUtils.minutesToMilliseconds(5);
			try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(timeout).build()) {
				retrieveAndReportIssues(httpclient, context, uriBuilder);
			}
		} catch (Throwable t) {
			// Every Throwable, errors included, becomes the return value so the caller's Future
			// carries it; null means the chunk was fetched and reported.
			return t;
		}
		return null;
	}

	private void retrieveAndReportIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder uriBuilder)
			throws URISyntaxException, BugTrackerException, IOException, StorageException {
		// Example: start 200 and end 250 give 50; start 0 and end 500 give 100.
		int maxResults = Math.min(issueEndIndex - issueStartIndex, CHUNK_SIZE);
		uriBuilder.setParameter("startAt", Integer.toString(issueStartIndex));
		uriBuilder.setParameter("maxResults", Integer.toString(maxResults));
		// Without the changelog the parser yields only each issue's current state and no history
		// entries.
		uriBuilder.setParameter("expand", "changelog");

		synchronizer.reportNewIssues(fetchAndParseJsonIssues(httpclient, context, uriBuilder.build()));
	}

	/**
	 * Fetch the Jira issues from the given uri as JSON and convert them to {@link MelnevoIssue}s.
	 */
	private List<MelnevoIssue> fetchAndParseJsonIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URI uri) throws IOException, URISyntaxException, BugTrackerException {
		String json = EntityUtils.toString(HttpClientUtils.executeGet(httpclient, uri, context).getEntity());
		JiraHttpUtils.checkJsonResponseForErrors("fetching issues", json);

		// Passing true makes the parser skip issues that fail to parse; the total count in the
		// pair's first element is dropped.
		return issueParser.parseJson(json, true, startTimestamp, lastScanTimestamp).getSecond();
	}
}
