package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Lists all files of the default branch of an SVN repository.
 */
public class SVNFilesRetriever implements IFilesRetriever {

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, String projectId) throws ServiceException {
		try {
			// The URL points at the default branch, so only that branch's files are listed,
			// recursively.
			String svnUrl = getSvnUrlFromConnector(credentials.uri, connectorConfiguration);
			SVNURL repositoryURL = SVNURL.parseURIEncoded(svnUrl);
			return SVNUtils.listFilesInDirectoryRecursively(credentials.username, credentials.password, repositoryURL);
		} catch (SVNException e) {
			// SVN failures, such as a bad URL or rejected credentials, are reported as a bad
			// request rather than a server error.
			throw new BadRequestException(e.getMessage(), e);
		}

	}

	/**
	 * Searches for the default branch under the "Default branch name" and extends the baseUri with it.
	 */
	private static String getSvnUrlFromConnector(String uri, ConnectorConfiguration connectorConfiguration) {
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		String branchesDirectory = connectorConfiguration.getOptionValue("Branches directory");

		// Trunk does not have a branch directory
		if ("trunk".equals(defaultBranchName)) {
			branchesDirectory = null;
		}
		// Passing a null branch directory here is expected to drop that segment, giving
		// uri/suffix/trunk.
		return UniformPathUtils.concatenate(uri, // uri
				connectorConfiguration.getOptionValue("Path suffix"), // path suffix
				branchesDirectory, // branch directory
				defaultBranchName // default branch
		);
	}

}
