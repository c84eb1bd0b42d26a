/*
 * Talks to one Azure DevOps server through two TFS HTTP connections. One connection's base URL
 * ends in the project name and serves repository and pull request calls. The other uses the server
 * URL unchanged and serves hook subscription calls. The configured repository name is split into
 * project and repository parts once, in the constructor, and both parts are kept for later calls.
 * Every remote call goes through RestClientUtils.execute, and list endpoints are unwrapped with
 * getValues. Pull request threads can be narrowed to those holding Melnevo comments, which lets
 * callers remove earlier comments.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Client to interact with Azure DevOps */
public class AzureDevOpsGitClient {

  /**
   * Base URL is the server URL plus the project name, so project-scoped endpoints resolve relative
   * to it.
   */
  private final TfsHttpConnection clientWithProjectInUrl;
  /**
   * Base URL is the server URL as given; it is used only for subscription calls.
   */
  private final TfsHttpConnection clientWithoutProjectInUrl;
  /**
   * Project part of the configured repository name, taken from the first element of the split
   * pair.
   */
  private final String projectName;
  /**
   * Repository part of the configured name, without the project.
   */
  private final String repositoryName;

  public AzureDevOpsGitClient(
      String url,
      String username,
      String password,
      String repositoryName,
      TimeoutRetryPolicy retryPolicy)
      throws ProjectConfigurationException {
    // The split must happen before either connection is built, because the project part goes into
    // the first URL. The helper gets ProjectConfigurationException's constructor to build its
    // error.
    Pair<String, String> projectAndRepo = getProjectAndRepositoryNames(repositoryName);
    this.projectName = projectAndRepo.getFirst();
    this.repositoryName = projectAndRepo.getSecond();
    // A slash is added only when the URL lacks one, so a base of "x/org" or "x/org/" with project
    // "p" both give "x/org/p".
    this.clientWithProjectInUrl =
        new TfsHttpConnection(
            StringUtils.ensureEndsWith(url, "/") + projectName, username, password, retryPolicy);
    this.clientWithoutProjectInUrl = new TfsHttpConnection(url, username, password, retryPolicy);
  }

  /**
   * Reads URI, username and password straight from the credentials, so credentials must not be
   * null.
   */
  public AzureDevOpsGitClient(
      ExternalCredentials credentials, String repositoryName, TimeoutRetryPolicy retryPolicy)
      throws ProjectConfigurationException {
    this(credentials.uri, credentials.username, credentials.password, repositoryName, retryPolicy);
  }

  public String getProjectName() {
    return projectName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  /**
   * Resolved within the project from the constructor. The name is not split again, so it should be
   * the bare repository part that getRepositoryName returns.
   */
  public IRepositoryRestClient.Repository getRepository(String repositoryName)
      throws ServiceCallException {
    return RestClientUtils.execute(
        clientWithProjectInUrl.createRepositoryRestClient().getRepository(repositoryName));
  }

  /**
   * Lists the subscriptions visible at the server URL. They are not filtered by project or
   * repository here.
   */
  public List<ISubscriptionRestClient.Subscription> getHookSubscriptions()
      throws ServiceCallException {
    return RestClientUtils.execute(
            clientWithoutProjectInUrl.createSubscriptionRestClient().getSubscriptions())
        .getValues();
  }

  /**
   * Creates one subscription per event, in the set's iteration order. An empty set makes no calls.
   * A failing call throws and leaves the subscriptions already created in place.
   */
  public void createRepositoryWebHooks(
      String repositoryId, String projectId, String url, Set<String> events)
      throws ServiceCallException {
    ISubscriptionRestClient subscriptionRestClient =
        clientWithoutProjectInUrl.createSubscriptionRestClient();
    for (String event : events) {
      ISubscriptionRestClient.Subscription subscription =
          createWebHookSubscription(repositoryId, projectId, url, event);
      RestClientUtils.execute(subscriptionRestClient.createSubscription(subscription));
    }
  }

  /**
   * Overwrites the subscription with the given id with a newly built one for a single event, using
   * the same settings as creation.
   */
  public void replaceRepositoryWebHook(
      String subscriptionId, String repositoryId, String projectId, String url, String event)
      throws ServiceCallException {
    ISubscriptionRestClient subscriptionRestClient =
        clientWithoutProjectInUrl.createSubscriptionRestClient();
    ISubscriptionRestClient.Subscription subscription =
        createWebHookSubscription(repositoryId, projectId, url, event);
    RestClientUtils.execute(subscriptionRestClient.replaceSubscription(subscriptionId, subscription));
  }

  /**
   * Shared by creation and replacement, so their subscriptions differ only in event, repository
   * id, project id and target url.
   */
  private static ISubscriptionRestClient.Subscription createWebHookSubscription(
      String repositoryId, String projectId, String url, String event) {
    return new ISubscriptionRestClient.Subscription(
        "enabled",
        "tfs",
        event,
        "1.0-preview.1",
        "webHooks",
        "httpRequest",
        new ISubscriptionRestClient.PublisherInputs(repositoryId, projectId),
        new ISubscriptionRestClient.ConsumerInputs(url));
  }

  /**
   * Uses the stored repository part, unlike the pull request methods below that take the
   * repository name as an argument.
   */
  public List<IPullRequestRestClient.PullRequest> getActivePullRequests()
      throws ServiceCallException {
    return RestClientUtils.execute(
            clientWithProjectInUrl
                .createPullRequestRestClient()
                .getPullRequests(getRepositoryName()))
        .getValues();
  }

  public IPullRequestRestClient.PullRequest getPullRequest(long pullRequestId)
      throws ServiceCallException {
    return RestClientUtils.execute(
        clientWithProjectInUrl.createPullRequestRestClient().getPullRequest(pullRequestId));
  }

  /**
   * The pull request id is an int here, while getPullRequest takes a long; callers narrow the id
   * themselves.
   */
  public void createPullRequestStatus(
      String repositoryName,
      int pullRequestId,
      IPullRequestRestClient.PullRequestStatus pullRequestStatus)
      throws ServiceCallException {
    RestClientUtils.execute(
        clientWithProjectInUrl
            .createPullRequestRestClient()
            .createPullRequestStatus(repositoryName, pullRequestId, pullRequestStatus));
  }

  public void updatePullRequestDescription(
      String repositoryName,
      int pullRequestId,
      IPullRequestRestClient.PullRequestDescription pullRequestDescription)
      throws ServiceCallException {
    RestClientUtils.execute(
        clientWithProjectInUrl
            .createPullRequestRestClient()
            .updatePullRequest(repositoryName, pullRequestId, pullRequestDescription));
  }

  /**
   * Returns a map of thread ID to the comments of that thread. Only returns threads that are not
   * deleted, are associated with a file and contain at least one Melnevo comment.
   */
  public ListMap<Integer, IPullRequestRestClient.ThreadComment> getMelnevoThreadToCommentsMap(
      String repositoryName, int pullRequestId) throws ServiceCallException {
    // Fetches every thread of the pull request in one call, then filters it locally below.
    List<IPullRequestRestClient.PullRequestThread> threads =
        RestClientUtils.execute(
                clientWithProjectInUrl
                    .createPullRequestRestClient()
                    .getPullRequestThreads(repositoryName, pullRequestId))
            .getValues();

    // Keeps only threads that are not deleted, have a thread context, and contain at least one
    // Melnevo comment. A thread without a context is treated as not tied to a file.
    threads =
        CollectionUtils.filter(
            threads,
            thread ->
                !thread.isDeleted()
                    && thread.getThreadContext() != null
                    && containsMelnevoComment(thread.getComments()));

    // CollectionUtils.map is used only for its side effect. Each kept thread adds all its comments
    // under its id, including comments by other authors, so callers must filter again before
    // acting on single comments.
    ListMap<Integer, IPullRequestRestClient.ThreadComment> threadCommentsMap = new ListMap<>();
    CollectionUtils.map(
        threads, thread -> threadCommentsMap.addAll(thread.getId(), thread.getComments()));

    return threadCommentsMap;
  }

  /**
   * A thread counts when any of its comments passes the shared Melnevo comment check on its
   * content.
   */
  private static boolean containsMelnevoComment(
      List<IPullRequestRestClient.ThreadComment> threadComments) {
    return CollectionUtils.anyMatch(
        threadComments,
        threadComment ->
            MergeRequestAnnotationTriggerBase.isMelnevoComment(threadComment.getContent()));
  }

  /**
   * Removes one comment, identified by its thread id and its comment id within that thread.
   */
  public void deletePullRequestComment(
      String repositoryName, int pullRequestId, int threadId, int commentId)
      throws ServiceCallException {
    RestClientUtils.execute(
        clientWithProjectInUrl
            .createPullRequestRestClient()
            .deletePullRequestComment(repositoryName, pullRequestId, threadId, commentId));
  }

  /**
   * Posts a thread that the caller has built; the trigger fills it with file path, text and line.
   */
  public void createPullRequestThread(
      String repositoryName,
      int pullRequestId,
      IPullRequestRestClient.PullRequestThread thread)
      throws ServiceCallException {
    RestClientUtils.execute(
        clientWithProjectInUrl
            .createPullRequestRestClient()
            .createPullRequestThread(repositoryName, pullRequestId, thread));
  }

  /**
   * The connector option holds project and repository together. The GitHub helper's splitter
   * separates them, with the project first in the returned pair.
   */
  private static Pair<String, String> getProjectAndRepositoryNames(
      String repositoryNameFromConnectorConfig) throws ProjectConfigurationException {
    return GitHubClientHelper.splitRepositoryName(
        repositoryNameFromConnectorConfig, ProjectConfigurationException::new);
  }
}
