package com.melnevo.index.issues.jira;

import static com.melnevo.index.connectors.StandInProjectServer.ISSUE_COMMIT_TIME;
import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static com.melnevo.index.connectors.StandInProjectServer.commit;
import static com.melnevo.index.connectors.StandInProjectServer.connector;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.standin.JiraStandInServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.connectors.StandInProjectServer;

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
 * Projects with a Git repository and the Jira connector on the Jira stand-in, whose project PRJ has the issue PRJ-1;
 * the repository's second commit names it.
 */
class JiraConnectorTest {

	@TempDir
	File directory;

	/** The stand-in's folder. */
	private File data;

	/** The stand-in. */
	private JiraStandInServer jira;

	@BeforeEach
	void startStandIn() throws Exception {
		data = new File(directory, "jira");
		new File(data, "issues").mkdirs();
		Files.writeString(new File(data, "projects.properties").toPath(), "PRJ=Project\n");
		// The only account; the passing tests use its password, and "wrong" does not match it.
		Files.writeString(new File(data, "users.properties").toPath(), "dave=secret\n");
		// The description starts out null; the first test expects the findings churn to be written
		// into it.
		Files.writeString(new File(data, "issues/PRJ-1.json").toPath(), "{\"key\": \"PRJ-1\", \"fields\": {"
				+ "\"summary\": \"Crash on start\", \"description\": null, \"status\": {\"name\": \"Open\"},"
				+ "\"issuetype\": {\"name\": \"Bug\"}, \"reporter\": {\"name\": \"dave\"},"
				+ "\"created\": \"2023-11-14T10:00:00.000+0000\", \"updated\": \"2023-11-14T10:00:00.000+0000\"},"
				+ "\"changelog\": {\"histories\": []}}");
		// Port 0; the account reads the actual address from getUri, so no port is fixed here.
		jira = new JiraStandInServer(data, 0);
		jira.start();
	}

	@AfterEach
	void stopStandIn() {
		jira.stop();
	}

	/** Returns the Jira connector of a project with the account of the given password. */
	private ConnectorConfiguration jiraConnector(StandInProjectServer server, String password) throws Exception {
		return jiraConnector(server, password, "description");
	}

	/** Returns the Jira connector of a project with the account of the given password, adding to the given field. */
	private ConnectorConfiguration jiraConnector(StandInProjectServer server, String password, String destination)
			throws Exception {
		server.addAccount(new ExternalCredentials("jira", jira.getUri().toString(), "dave", password),
				JiraBugTrackerConnectorDescriptor.class);
		// The capture group becomes the issue id: "PRJ-1 fix start" yields PRJ-1. The destinations
		// name the fields the churn is added to.
		return connector("Jira", "jira", "Projects", "PRJ", "Issue ID pattern", "(PRJ-\\d+)", "Add to Jira issues",
				"{\"categories\": [\"FINDINGS_BALANCE\"], \"destinations\": [\"" + destination + "\"]}");
	}

	/**
	 * The issue lands in the issue index, mapped to the commit naming it; a new commit naming it, with findings, adds
	 * the findings churn to the issue's description.
	 */
	@Test
	void synchronizesIssueAndAddsFindingChurn() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory);
				Git git = server.createIssueProject(directory, "jira", "PRJ-1 fix start",
						jiraConnector(server, "secret"))) {
			// The issue is expected as not closed, its status being Open.
			server.assertIssue("jira", "PRJ-1", "Crash on start", false,
					new CommitDescriptor("master", ISSUE_COMMIT_TIME));

			String description = commitAndReadUpdatedField(server, git, "description");
			assertTrue(description.contains("findings?added=1&changed=0&removed=0"), description);
		}
	}

	/** A custom text field given by its id as destination is accepted, and the finding churn is added to it. */
	@Test
	void addsFindingChurnToCustomFieldGivenById() throws Exception {
		// Defines the custom text field that the destination names by its id.
		Files.writeString(new File(data, "fields.json").toPath(), "[{\"id\": \"customfield_10001\", \"name\": "
				+ "\"Quality\", \"custom\": true, \"schema\": {\"type\": \"string\", \"custom\": \"textarea\"}}]");
		File issue = new File(data, "issues/PRJ-1.json");
		// The issue must carry the field too; it is added to the stored JSON as null.
		Files.writeString(issue.toPath(), Files.readString(issue.toPath()).replace("\"description\": null",
				"\"description\": null, \"customfield_10001\": null"));
		try (StandInProjectServer server = new StandInProjectServer(directory);
				Git git = server.createIssueProject(directory, "jira", "PRJ-1 fix start",
						jiraConnector(server, "secret", "customfield_10001"))) {
			String field = commitAndReadUpdatedField(server, git, "customfield_10001");
			assertTrue(field.contains("findings?added=1"), field);
		}
	}

	/**
	 * Commits a file with findings in a commit naming PRJ-1, analyses it and returns the given field of the first
	 * update sent for the issue.
	 */
	private String commitAndReadUpdatedField(StandInProjectServer server, Git git, String field) throws Exception {
		commit(git, System.currentTimeMillis(), "PRJ-1 more", "src/C.java",
				"public class C {\n\t// int x = 1;\n\t// return x;\n}\n");
		server.retrieveGitChanges("jira");
		File updates = new File(data, "issues/PRJ-1.updates.json");
		StandInProjectServer.waitFor(updates::isFile);
		server.awaitAnalysis();
		// Only the first update is read; the field is found by the JSON pointer /fields/<field>.
		return new ObjectMapper().readTree(updates).get(0).at("/fields/" + field).asText();
	}

	/** A wrong password is refused by the server, and the project is not created. */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			// Creation is expected to fail with an error naming status 401.
			assertCreationRefused("status 401", () -> server.createProject("jira", jiraConnector(server, "wrong")));
		}
	}
}
