/*
 * Lists the branches of an Artifactory repository for the branch selection of a connector. It
 * builds a SimpleArtifactoryClient from the given credentials and the "Public Context Path"
 * option. It then passes the configured "Repository" and "Branch Extraction Pattern" options to
 * the client, which derives the branch names.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.IBranchRetriever;

import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/** {@link IBranchRetriever} for Artifactory. */
public class ArtifactoryBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ServiceException {
		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password, publicContextPath);
		String repository = connectorConfiguration.getOptionValue("Repository");
		String branchExtractionPattern = connectorConfiguration.getOptionValue("Branch Extraction Pattern");

		// Failures are split by cause: repository access errors become internal service errors,
		// while a pattern that cannot be compiled is blamed on the user's option and reported as a
		// bad request carrying the regex error message.
		try {
			return client.fetchBranches(repository, branchExtractionPattern);
		} catch (RepositoryException e) {
			throw new InternalServiceException(e.getMessage(), e);
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Branch extraction (option) pattern is invalid. " + e.getMessage(), e);
		}
	}

}
