package com.melnevo.index.issues.tfs;

import static com.melnevo.index.connectors.StandInProjectServer.ISSUE_COMMIT_TIME;
import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static com.melnevo.index.connectors.StandInProjectServer.connector;

import com.melnevo.index.connectors.StandInProjectServer;
import com.microsoft.tfs.core.standin.TfvcStandInServer;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Projects with a Git repository and the TFS work item connector on the TFS stand-in, whose project "Proj" has the
 * work item 3 (active, then done).
 */
class TfsWorkItemConnectorTest {

	@TempDir
	File directory;

	/** The stand-in. */
	private TfvcStandInServer tfs;

	@BeforeEach
	void startStandIn() throws Exception {
		File data = new File(directory, "tfs");
		new File(data, "workitems/3").mkdirs();
		String fields = "\"System.Title\": \"Crash on start\", \"System.TeamProject\": \"Proj\", "
				+ "\"System.WorkItemType\": \"Bug\", \"System.CreatedDate\": \"2023-11-14T10:00:00Z\", ";
		// First revision, Active; the second one, Done, is the latest and makes the item closed.
		Files.writeString(new File(data, "workitems/3/1.json").toPath(), "{\"fields\": {" + fields
				+ "\"System.State\": \"Active\", \"System.ChangedDate\": \"2023-11-14T10:00:00Z\"}}");
		Files.writeString(new File(data, "workitems/3/2.json").toPath(), "{\"fields\": {" + fields
				+ "\"System.State\": \"Done\", \"System.ChangedDate\": \"2023-11-14T12:00:00Z\"}}");
		Files.writeString(new File(data, "users.properties").toPath(), "frank=secret\n");
		// Port 0; the account reads the actual address from getUri.
		tfs = new TfvcStandInServer(data, 0);
		tfs.start();
	}

	@AfterEach
	void stopStandIn() {
		tfs.stop();
	}

	/** Returns the TFS work item connector with the account of the given password. */
	private ConnectorConfiguration tfsConnector(StandInProjectServer server, String password) throws Exception {
		server.addAccount(new ExternalCredentials("tfs", tfs.getUri().toString(), "frank", password),
				TfsWorkItemTrackerConnectorDescriptor.class);
		// No issue ID pattern is given, unlike the other connectors.
		return connector("Azure DevOps Boards", "tfs", "Projects", "Proj");
	}

	/** The work item lands in the issue index as closed, mapped to the commit naming it (WI#3). */
	@Test
	void synchronizesWorkItem() throws Exception {
		// Without a pattern, "WI#3" in the commit message is still expected to map to work item 3.
		try (StandInProjectServer server = new StandInProjectServer(directory);
				Git git = server.createIssueProject(directory, "tfs", "WI#3 fix start",
						tfsConnector(server, "secret"))) {
			server.assertIssue("tfs", "3", "Crash on start", true, new CommitDescriptor("master", ISSUE_COMMIT_TIME));
		}
	}

	/** A wrong password is refused by the server, and the project is not created. */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			// Unlike with RTC, the wrong password already fails project creation, with "401
			// Unauthorized".
			assertCreationRefused("401 Unauthorized", () -> server.createProject("tfs", tfsConnector(server, "wrong")));
		}
	}
}
