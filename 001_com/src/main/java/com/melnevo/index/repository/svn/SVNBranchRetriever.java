package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/** Retrieves branches from SVN repositories. */
public class SVNBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		String uri = UniformPathUtils.concatenate(credentials.uri, connectorConfiguration.getOptionValue("Path suffix"));
		try {
			SVNURL repositoryURL = SVNURL.parseURIEncoded(
					UniformPathUtils.concatenate(uri, connectorConfiguration.getOptionValue("Branches directory")));
			Set<String> branches = SVNUtils.listFilesInDirectory(credentials.username, credentials.password,
					repositoryURL);
			// Trunk sits outside the branches directory, so the listing never contains it and it
			// is added here. This relies on the returned set accepting additions.
			branches.add("trunk");
			return branches;
		} catch (SVNException e) {
			// SVN failures such as a wrong URL or rejected credentials reach the caller as a bad
			// request that carries the SVN message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
