/*
 * Collects every revision of one work item by paging through the REST client with a growing skip
 * offset. Paging stops at the first empty page. Client failures are rethrown as
 * BugTrackerException naming the item id.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.client.ServiceCallException;

public class TfsWorkItemRevisionFetcher {

	private final IWorkItemRestClient workItemRestClient;

	public TfsWorkItemRevisionFetcher(IWorkItemRestClient workItemRestClient) {
		this.workItemRestClient = workItemRestClient;
	}

	/** Retrieves all revisions for the work item with the given id */
	public List<TfsWorkItem> getRevisionsForIssue(String id, String expandOption) throws BugTrackerException {
		List<TfsWorkItem> revisions = new ArrayList<>();
		try {
			// Counts the revisions received so far and is sent as the offset of the next page.
			int skip = 0;
			while (true) {
				List<TfsWorkItem> result = RestClientUtils
						.execute(workItemRestClient.getWorkItemRevision(id, skip, expandOption)).getWorkItems();
				revisions.addAll(result);
				// An empty page ends paging; with pages of 200, 200 and 0 items, the calls use
				// skip 0, 200 and 400.
				if (result.isEmpty()) {
					break;
				}
				skip += result.size();
			}
			return revisions;
		} catch (ServiceCallException e) {
			// Keeps the cause and names the work item id.
			throw new BugTrackerException(
					String.format("Fetching the revisions of the work item with the id %s failed", id), e);
		}

	}
}
