package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/** Creates links into the server's web UI for one project. */
public class MelnevoProjectLinkProvider extends MelnevoLinkProvider {

	/** The project's alias or id, as used in links. */
	protected final String project;

	/** Constructor. */
	public MelnevoProjectLinkProvider(String serverUrl, String project) {
		super(serverUrl);
		this.project = project;
	}

	/** Creates the link to the issue perspective, showing the given issue (or path). */
	public String createIssuePerspectiveLink(String issueId) {
		// The issue id is encoded as one segment. A path such as "src/A.java" becomes
		// "src%2FA.java" rather than extra path segments.
		return serverUrl + "/issues.html#/" + encode(project) + "/" + encode(issueId);
	}

	/** Creates the link to the details page of the given merge request. */
	public String createMergeRequestDetailsLink(MergeRequestIdentifier identifier) {
		// The identifier goes in as its string form. A null identifier yields the text "null"
		// instead of an exception.
		return serverUrl + "/delta.html#merge-request/" + encode(project) + "/" + encode(String.valueOf(identifier));
	}
}
