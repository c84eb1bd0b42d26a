/*
 * Lists the files of a configured Bitbucket Server repository. It first asks the Bitbucket Server
 * REST API for the repository's HTTP clone URL. It then passes that URL, converted to a URI, to
 * the shared git preview utilities along with the credentials and server options.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.api.errors.GitAPIException;

/** Files retriever for Bitbucket Server. */
public class BitbucketServerFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;

	public BitbucketServerFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username,
										 ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration, String projectId)
			throws ServiceException, ServiceCallException {
		try {
			String url = getRepositoryUrl(connectorConfiguration, credentials);

			return GitPreviewUtils.retrieveFilesFromGit(UrlUtils.convertUriFromUrl(url),
					connectorConfiguration, projectId, serverOptionIndex, credentials);

		} catch (URISyntaxException | StorageException | RepositoryException | IOException | GitAPIException e) {
			// URL conversion, storage, repository, I/O and git errors become BadRequestException
			// with the original message and cause; a ServiceCallException from the REST lookup is
			// not caught and propagates as is.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Determines the clone url for the configured repository. */
	protected static String getRepositoryUrl(ConnectorConfiguration connectorConfiguration,
			ExternalCredentials credentials)
			throws ServiceCallException, BadRequestException {
		String repositoryName = connectorConfiguration.getOptionValue("Repository name");
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri,
				credentials.username, credentials.password);
		// Turns the configured name into the API path form, e.g. "PROJ/MyRepo" becomes
		// "proj/repos/myrepo". Every slash is replaced, so a name with two slashes gains two
		// "/repos/" segments.
		String apiRepositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();
		// An empty Optional, meaning no HTTP clone URL was found, becomes a BadRequestException
		// naming the repository as configured, not the lowercased path.
		return client.getRepositoryHttpCloneUrl(apiRepositoryName).orElseThrow(() ->
				new BadRequestException("Could not retrieve clone URL for repository: "
						+ repositoryName));
	}

}
