/*
 * Lists TFS branches. It opens a TfsConnection from the credentials' URI and username/password,
 * reads the "Path suffix" and branch lookup paths options, and has TfsRepositoryUtils search those
 * paths through the connection's version control client. The connection is closed by
 * try-with-resources once listing returns or fails. A malformed server URI or a
 * RepositoryException is reported as a BadRequestException.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IBranchRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Retrieve branches for TFS repository.
 */
public class TFSBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {

		try (TfsConnection connection = new TfsConnection(new URI(credentials.uri),
				new UsernamePasswordCredentials(credentials.username, credentials.password))) {

			String basePath = connectorConfiguration.getOptionValue("Path suffix");
			// The lookup paths option arrives as a single string value; getBranchLookupPaths turns
			// it into the list of sub paths searched relative to basePath.
			List<String> branchLookupPathsList = TfsRepositoryUtils.getBranchLookupPaths(
					connectorConfiguration.getOptionValue(TfsRepositoryConnectorDescriptor.BRANCH_LOOKUP_PATHS_OPTION));

			// A new IncludeExcludeRegexSupport is passed without any patterns configured here.
			return TfsRepositoryUtils.listBranchesForPaths(connection.getVersionControlClient(), basePath,
					branchLookupPathsList, new IncludeExcludeRegexSupport(), true);

		} catch (URISyntaxException | RepositoryException e) {
			throw new BadRequestException(e.getMessage(), e);

		}

	}

}
