package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/** Provides synchronization with issues on GitHub. */
@ASolmeRioProcessor
public class GitHubIssueSynchronizer extends IssueTrackerSynchronizerBase {

    /**
     * Name of the 'since' filter when connecting to GitHub API. This filter returns issues
     * updated at or after the given time.
     */
    private static final String SINCE_FILTER_NAME = "since";

    /**
     * Name of the 'state' filter when connecting to GitHub API. This filter indicates
     * which state the issues should currently have.
     */
    private static final String STATE_FILTER_NAME = "state";

    /**
     * Value of the 'state' filter when connecting to GitHub. This value retrieves
     * both open and closed issues.
     *
     * @see #STATE_FILTER_NAME
     */
    private static final String STATE_ALL_VALUE = "all";

    /** The {@link GitHubClient} used to connect to GitHub. */
    private GitHubClient gitHubClient;

    /** The repository user to use for retrieving issues. */
    private String repositoryUser;

    /** The repository name to use for retrieving issues. */
    private String repositoryName;

    /*
     * {@inheritDoc}
     */
    @Override
    protected void init() {
        // The URL is checked again at init because the synchronizer can run without prior
        // validation. The first element of the pair is the owner and the second is the repository
        // name.
        gitHubClient = GitHubUtils.createClient(userName, password);
        Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
        if (!repositoryData.isPresent()) {
            CCSMAssert.fail("Illegal repository url: " + url);
        }

        repositoryUser = repositoryData.get().getFirst();
        repositoryName = repositoryData.get().getSecond();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
            throws BugTrackerException, StorageException {
        IssueService issueService = new IssueService(gitHubClient);

        Map<String, String> filterData = new HashMap<>();
        // GitHub's "since" filter is inclusive ("at or after"), so the issue updated exactly at
        // the last scan time comes back again. The strict comparison below drops it.
        filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(lastScanTimestamp));
        // Without state=all, GitHub returns only open issues, and closed ones would never be
        // updated.
        filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE);

        try {
            List<Issue> issues = issueService.getIssues(repositoryUser, repositoryName, filterData);
            // Only issues updated strictly after lastScanTimestamp are converted and reported.
            // This keeps the inclusive "since" boundary from reporting the same issue twice.
            reportNewIssues(CollectionUtils.filterAndMap(issues,
                    issue -> issue.getUpdatedAt().getTime() > lastScanTimestamp, this::convertIssue));
        } catch (IOException e) {
            throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
        }
    }

    /**
     * Converts the given timestamp (in milliseconds) into an ISO-compliant time string
     * that is usable for the GitHub API filter.
     */
    private static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
        // A negative timestamp is clamped to 0 so the filter never goes before the epoch. For
        // example, -1 becomes 1970-01-01T00:00:00 in the system zone's offset.
        lastScanTimestamp = Math.max(lastScanTimestamp, 0);
        Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
        // The system zone only changes the printed offset, not the instant. ISO_OFFSET_DATE_TIME
        // adds that offset, so GitHub reads the same moment.
        OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
    }

    /**
     * Converts the given {@link Issue} from the GitHub API to a {@link MelnevoIssue}.
     *
     * @param issue
     *            issue to be converted
     * @return MelnevoIssue containing information from the given issue
     */
    private MelnevoIssue convertIssue(Issue issue) {
        String issueId = Long.toString(issue.getNumber());
        // The issue URL assumes the stored repository URL has no trailing slash, which
        // shouldStripTrailingSlashFromUrl in the descriptor requests. With number 42 this gives
        // "<url>/issues/42".
        String issueUrl = url + "/issues/" + issueId;

        String assignee = getLoginName(issue.getAssignee());
        String author = getLoginName(issue.getUser());

        // An issue counts as closed when it has a closedAt date, independent of getState.
        return new MelnevoIssue(issueId, issue.getTitle(), assignee, author, issue.getBody(),
                issue.getCreatedAt().getTime(), issue.getUpdatedAt().getTime(), issue.getState(),
                issue.getClosedAt() != null, issueUrl, Collections.emptyList(), Collections.emptyList(), null);
    }

    /**
     * Returns the login name of the given {@link User}.
     *
     * @param user
     *            user to return login name for
     * @return login name of the given user, or an empty string if the given user is null
     */
    private static String getLoginName(User user) {
        // An unassigned issue has a null assignee, so it maps to "" rather than null.
        String loginName = "";
        if (user != null) {
            loginName = user.getLogin();
        }
        return loginName;
    }
}
