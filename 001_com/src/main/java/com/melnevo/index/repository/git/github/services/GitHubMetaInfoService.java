package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.repository.git.github.data.MetaInfo;

import java.io.IOException;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.client.GitHubResponse;
import org.eclipse.egit.github.core.service.GitHubService;

/**
 * Service to fetch meta information from github.
 */
public class GitHubMetaInfoService extends GitHubService {

	private static final String SEGMENT_META = "/meta";

	/**
	 * Create service instance
	 *
	 * @param client
	 */
	public GitHubMetaInfoService(GitHubClient client) {
		super(client);
	}

	/**
	 * Gets meta information about the GitHub instance running the service.
	 *
	 * @throws IOException
	 * 		If an error occurs getting the response or getting the response data.
	 */
	public MetaInfo getMetaInfoForEnterpriseInstance() throws IOException {
		// The URI is relative; the client resolves it against the host it was created for, which
		// suits GitHub Enterprise servers.
		GitHubRequest request = createRequest();
		request.setUri(SEGMENT_META);
		request.setType(MetaInfo.class);
		GitHubResponse response = client.get(request);
		// The cast holds because the request type was set to MetaInfo before the call.
		return (MetaInfo) response.getBody();
	}

}
