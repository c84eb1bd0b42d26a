/*
 * Lists the files of a TFS repository's default branch. It opens a TfsConnection from the
 * credentials, derives a base path from the connector options, and asks TfsRepositoryUtils to list
 * files beneath that path through the version control client. The connection is closed when the
 * try block ends. Only a malformed URI is turned into a BadRequestException here.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IFilesRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The file retriever for TFS connections.
 */
public class TFSFilesRetriever implements IFilesRetriever {
	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration, String projectId)
			throws ServiceException {

		try (TfsConnection connection = new TfsConnection(new URI(credentials.uri),
				new UsernamePasswordCredentials(credentials.username, credentials.password))) {
			String basePath = getBasePathFromConnectorConfig(connectorConfiguration);
			return TfsRepositoryUtils.listFilesForRepositoryPath(basePath, connection.getVersionControlClient());
		} catch (URISyntaxException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve the base path to search for files.
	 */
	private static String getBasePathFromConnectorConfig(ConnectorConfiguration connectorConfiguration) {
		// A trailing slash is enforced so that whatever getBasePath appends follows a separator;
		// for example, "$/Proj" becomes "$/Proj/" and "$/Proj/" stays as is.
		String pathSuffix = StringUtils.ensureEndsWith(
				connectorConfiguration.getOptionValue("Path suffix"), "/");
		String defaultBranchName = connectorConfiguration
				.getOptionValue("Default branch name");
		String branchPathSuffix = connectorConfiguration
				.getOptionValue(TfsRepositoryConnectorDescriptor.BRANCH_PATH_SUFFIX_OPTION);
		// Only the exact string "true" enables branching; any other value, including "True",
		// leaves it disabled.
		boolean branchingEnabled = connectorConfiguration
				.getOptionValue("Enable branch analysis").equals("true");
		// The branching flag goes to getBasePath together with the default branch name and the
		// branch path suffix, so all four options shape the listed path.
		return TfsRepositoryUtils.getBasePath(pathSuffix, defaultBranchName, branchPathSuffix, branchingEnabled);
	}
}
