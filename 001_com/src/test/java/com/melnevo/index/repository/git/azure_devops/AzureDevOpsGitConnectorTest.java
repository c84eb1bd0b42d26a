package com.melnevo.index.repository.git.azure_devops;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.connectors.StandInProjectServer;
import com.microsoft.azure.devops.standin.AzureDevOpsStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Creates projects with the Azure DevOps Git connector on the Azure DevOps stand-in. */
class AzureDevOpsGitConnectorTest {

	@TempDir
	File directory;

	/** Creates the stand-in's folder: an empty repository "Proj/repo" and the user alice. */
	private File createData() throws Exception {
		File data = new File(directory, "azure");
		Git.init().setBare(true).setDirectory(new File(data, "Proj/repo.git")).call().close();
		Files.writeString(new File(data, "users.properties").toPath(), "alice=secret\n");
		return data;
	}

	/** A wrong personal access token is refused by the server, and the project is not created. */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		AzureDevOpsStandInServer azure = new AzureDevOpsStandInServer(createData(), 0);
		azure.start();
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			ExternalCredentials account = new ExternalCredentials("azure", azure.getUri().toString(), "alice", "wrong");
			ProjectConfigurationException exception = assertThrows(ProjectConfigurationException.class,
					() -> server.createProject("azure", AzureDevOpsGitRepositoryConnectorDescriptor.class,
							"Azure DevOps Git", account, Map.of("Repository identifier", "repo",
									"Repository name", "Proj/repo", "Enable branch analysis", "true")));
			assertTrue(exception.getMessage().contains("401 Unauthorized"), exception.getMessage());
		} finally {
			azure.stop();
		}
	}
}
