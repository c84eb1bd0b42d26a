package com.melnevo.index.migration.permissions_v45;

/**
 * The authentication tool for a user group. The users of this group will be authenticated via the respective server.
 */
public enum V45EAuthenticationTool {

	/** Users are authenticated with the Melnevo credentials. */
	MELNEVO,

	/** Users are authenticated with the Crowd server. */
	CROWD,

	/** Users are authenticated with the LDAP server. */
	LDAP,

	/** Users are authenticated with the GitHub server. */
	GITHUB,

	/** Users are authenticated with the Team Foundation Server. */
	TFS;
}
