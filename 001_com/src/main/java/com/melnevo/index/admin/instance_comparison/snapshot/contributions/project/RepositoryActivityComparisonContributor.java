/*
 * Builds the repository activity contribution for one project, either from local project storage
 * or from a legacy remote server. Both paths label it "Repository Activity" and use the project
 * alias, while the data itself is looked up by project ID. The order of the list that comes back
 * is the order the comparison keys are numbered in.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Gathers the data for comparing the "Repository Log" of Melnevo. */
public class RepositoryActivityComparisonContributor extends ProjectComparisonContributorBase {

	public RepositoryActivityComparisonContributor(IndexLayer indexLayer, String projectId, String projectAlias, long endTimestamp) {
		super(indexLayer, endTimestamp, projectId, projectAlias);
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInput() throws StorageException {
		// Reads the entries from timestamp 0 to endTimestamp from the project's repository log
		// index, which is opened with a null argument.
		return new RepositoryActivityComparisonContribution("Repository Activity", projectAlias,
				getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null)
						.getEntries(0, endTimestamp));
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails) throws ServiceCallException {
		// Fetches the project's whole repository log list as XML into a raw List, using the
		// project ID rather than the alias in the legacy project URI.
		List<RepositoryLogEntry> repositoryLogs = HttpRequest.with(serverDetails,
				HttpRequest
						.get(IDeserializationFormat.fromXml(List.class),
								ServiceClientUris.Legacy.getProject("repository-log-list/", serverDetails, getProjectId())));

		// Only entries with a timestamp strictly before endTimestamp are kept; with endTimestamp
		// 1000, an entry at 999 stays and one at 1000 is dropped.
		return new RepositoryActivityComparisonContribution("Repository Activity", projectAlias,
				CollectionUtils.filter(repositoryLogs, logEntry -> logEntry.getTimestamp() < endTimestamp));
	}
}
