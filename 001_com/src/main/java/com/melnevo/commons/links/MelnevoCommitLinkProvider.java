package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Creates links into the server's web UI for one project at one commit. */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/** The commit that the links show. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public MelnevoCommitLinkProvider(String serverUrl, String project, CommitDescriptor commit) {
		// The server URL loses one trailing slash in the base constructor, so every link below
		// joins with a single "/".
		super(serverUrl, project);
		this.commit = commit;
	}

	/** Creates the link to the detail view of the finding with the given id at this commit. */
	public String createFindingsDetailLink(String findingId) {
		// Project, finding id and commit are each URL-encoded. A "/" or "&" inside them therefore
		// cannot add path segments or start another parameter.
		return serverUrl + "/findings.html#details/" + encode(project) + "/?id=" + encode(findingId) + "&t="
				+ encode(commit.toServiceCallFormat());
	}
}
