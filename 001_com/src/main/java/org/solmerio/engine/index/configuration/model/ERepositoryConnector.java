package org.solmerio.engine.index.configuration.model;

/** Source code repositories a project can connect to. */
public enum ERepositoryConnector {

	/** Plain Git. */
	GIT("Git"),

	/** Artifactory. */
	ARTIFACTORY("Artifactory"),

	/** Team Foundation Version Control. */
	TFS("Azure DevOps TFVC (TFS)"),

	/** Git hosted by Gerrit. */
	GERRIT("Gerrit"),

	/** Git hosted by GitHub. */
	GITHUB("GitHub"),

	/** Git hosted by Bitbucket Cloud. */
	BITBUCKET("Bitbucket"),

	/** Git hosted by Bitbucket Server. */
	BITBUCKET_SERVER("Bitbucket Server (On-Premise)"),

	/** Git hosted by GitLab. */
	GITLAB("GitLab"),

	/** Git hosted by Azure DevOps. */
	AZURE_DEVOPS_GIT("Azure DevOps Git"),

	/** Subversion. */
	SVN("Subversion"),

	/** A directory of the file system. */
	FILE_SYSTEM("File System"),

	/** A directory of the file system with one subdirectory per version. */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System");

	/** Name used in project configurations and shown to the user. */
	private final String readableName;

	/** Constructor. */
	ERepositoryConnector(String readableName) {
		// The readable name is what findByReadableName compares with, so changing it breaks the
		// lookup of stored names.
		this.readableName = readableName;
	}

	/** @see #readableName */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the connector of the given readable name or {@code null}. */
	public static ERepositoryConnector findByReadableName(String readableName) {
		for (ERepositoryConnector connector : values()) {
			// Exact, case-sensitive match. A null argument matches nothing and gives null.
			if (connector.readableName.equals(readableName)) {
				return connector;
			}
		}
		return null;
	}
}
