/*
 * Describes the GitHub issue tracker connector: it hands the GitHub tracker type and credentials
 * to the base descriptor and names GitHubIssueSynchronizer as the processor that synchronizes
 * issues. Account validation runs in two steps. First the repository URL is parsed into an owner
 * and a repository name. Then a client is built from the credentials and the first page of issues
 * is fetched, and either failure is reported as ConnectorValidationException.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Descriptor class for the connector that connects to GitHub.
 */
public class GitHubBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

    /**
     * Constructor.
     */
    public GitHubBugTrackerConnectorDescriptor() {
        // Delegates to the credential constructor with null credentials.
        this(null);
    }

    /**
     * Constructor.
     */
    public GitHubBugTrackerConnectorDescriptor(AccountCredentials accountIdentifier) {
        super(EIssueTracker.GITHUB, accountIdentifier);
        autoExpose();
    }

    protected boolean shouldStripTrailingSlashFromUrl() {
        return true;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
        return GitHubIssueSynchronizer.class;
    }

    /**
     * Validates the given account details by checking the repository url and
     * trying to retrieve issues.
     */
    public void validateAccountDetails(String url, String username, String password)
            throws ConnectorValidationException {
        // The pair is empty when the URL yields no owner and repository; when present, the first
        // element is passed as the owner and the second as the repository name.
        Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
        if (!repositoryData.isPresent()) {
            throw new ConnectorValidationException("Invalid repository url: " + url);
        }

        GitHubClient client = GitHubUtils.createClient(username, password);
        try {
            // Calling next() on the page iterator sends the request for the first issue page. A
            // failed request surfaces as NoSuchPageException, so bad credentials or an
            // inaccessible repository fail here.
            IssueService issueService = new IssueService(client);
            // try to retrieve issues to see if everything works
            issueService
                    .pageIssues(repositoryData.get().getFirst(), repositoryData.get().getSecond())
                    .next();
        } catch (NoSuchPageException e) {
            // The cause is kept so the client error reaches the caller.
            throw new ConnectorValidationException(e);
        }
    }
}
