/*
 * Creates GitHub check runs by POSTing a CheckRun to the repository's check-runs endpoint, whose
 * path is built as /repos/{id}/check-runs. The client must be a HeaderAcceptGitHubClient, because
 * the checks API is requested with a preview media type in the Accept header.
 */
package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.repository.git.github.HeaderAcceptGitHubClient;
import com.melnevo.index.repository.git.github.data.CheckRun;

import java.io.IOException;

import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.GitHubService;

public class GitHubCheckRunService extends GitHubService {

	private static final String SEGMENT_CHECK_RUNS = "/check-runs";

	/**
	 * Preview media type that the checks API is requested with. It is set on the client just
	 * before the post.
	 */
	private static final String CHECKS_API_MEDIA_TYPE = "application/vnd.github.antiope-preview+json";

	/**
	 * Create service instance
	 *
	 * @param client
	 */
	public GitHubCheckRunService(GitHubClient client) {
		super(client);
	}

	public void createCheckRun(IRepositoryIdProvider repository, CheckRun checkRun) throws IOException {
		String repoId = getId(repository);
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(repoId);
		uri.append(SEGMENT_CHECK_RUNS);

		GitHubRequest request = createRequest();
		request.setUri(uri);

		((HeaderAcceptGitHubClient) this.client).setHeaderAccept(CHECKS_API_MEDIA_TYPE);
		// The cast on the line above throws ClassCastException unless the constructor received a
		// HeaderAcceptGitHubClient. The CheckRun returned by the post is discarded.
		client.post(uri.toString(), checkRun, CheckRun.class);
	}

}
