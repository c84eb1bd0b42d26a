package com.melnevo.index.repository.git.gitlab;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitlab.standin.GitLabStandInServer;
import com.melnevo.index.repository.git.GitHostingTestBase;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** A project on a GitLab project of the GitLab stand-in. */
class GitLabConnectorTest extends GitHostingTestBase {

	/** The GitLab stand-in. */
	private GitLabStandInServer gitLab;

	/** Starts the stand-in on a repository with an open merge request of "feature" into "main". */
	@BeforeEach
	void startGitLab() throws Exception {
		createRepository("group/project");
		writeStandInFile("users.properties", "alice=token-1\n");
		writeStandInFile("merge_requests/group/project/1.properties",
				"title=Add computation\nsource_branch=feature\ntarget_branch=main\n");
		gitLab = new GitLabStandInServer(standInFolder, 0);
		gitLab.start();
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopGitLab() {
		gitLab.stop();
	}

	/** The project is created on the GitLab project and its web hook is registered. */
	@Test
	void projectIsCreated() throws Exception {
		storeAccount("gitlab", gitLab.getUrl(), "alice", "token-1");
		createProject(GitLabRepositoryConnectorDescriptor.class, "alice",
				Map.of("Account", "gitlab", "Repository name", "group/project"));

		assertTrue(readStandInFile("hooks/group/project.json").contains("\"url\" : \"http://127.0.0.1:8080/api/gitlab/web-hook\""));
	}

	/** A wrong token is refused by GitLab and reported at project creation. */
	@Test
	void wrongTokenIsReported() throws Exception {
		storeAccount("gitlab", gitLab.getUrl(), "alice", "wrong");
		ProjectConfigurationException exception = assertThrows(ProjectConfigurationException.class,
				() -> createProject(GitLabRepositoryConnectorDescriptor.class, "alice",
						Map.of("Account", "gitlab", "Repository name", "group/project")));
		assertTrue(exception.getMessage().contains("401 Unauthorized"), exception.getMessage());
	}
}
