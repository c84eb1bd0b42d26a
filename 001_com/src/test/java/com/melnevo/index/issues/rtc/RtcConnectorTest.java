package com.melnevo.index.issues.rtc;

import static com.melnevo.index.connectors.StandInProjectServer.ISSUE_COMMIT_TIME;
import static com.melnevo.index.connectors.StandInProjectServer.connector;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.standin.RtcStandInServer;
import com.melnevo.index.connectors.StandInProjectServer;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Projects with a Git repository and the RTC connector on the RTC stand-in, whose project area "Proj" has the work
 * item 12 (opened, then resolved); the repository's second commit names it.
 */
class RtcConnectorTest {

	@TempDir
	File directory;

	/** The stand-in. */
	private RtcStandInServer rtc;

	@BeforeEach
	void startStandIn() throws Exception {
		File data = new File(directory, "rtc");
		new File(data, "workitems/12").mkdirs();
		// Fields common to both revisions; only state, owner and modified date differ.
		String workItem = "summary=Crash on start\ncreator=erin\ncreationDate=2023-11-14T10:00:00.000+0000\n"
				+ "projectArea=Proj\ntype=Defect\npriority=High\nseverity=Major\ntags=\n";
		Files.writeString(new File(data, "workitems/12/1.properties").toPath(), workItem
				+ "state=New\nstateGroup=open\nowner=unassigned\nmodified=2023-11-14T10:00:00.000+0000\n");
		// The later revision is in the closed state group, so the item is expected as closed.
		Files.writeString(new File(data, "workitems/12/2.properties").toPath(), workItem
				+ "state=Resolved\nstateGroup=closed\nowner=erin\nmodified=2023-11-14T12:00:00.000+0000\n");
		Files.writeString(new File(data, "users.properties").toPath(), "erin=secret\n");
		// Port 0; the account reads the actual address from getUri.
		rtc = new RtcStandInServer(data, 0);
		rtc.start();
	}

	@AfterEach
	void stopStandIn() {
		rtc.stop();
	}

	/** Creates the project on a repository whose second commit names the work item, with the given RTC password. */
	private Git createProject(StandInProjectServer server, String password) throws Exception {
		server.addAccount(new ExternalCredentials("rtc", rtc.getUri().toString(), "erin", password),
				RtcBugTrackerConnectorDescriptor.class);
		// "RTC-(\\d+)" captures only the digits: "RTC-12 fix start" yields 12, the work item's id.
		return server.createIssueProject(directory, "rtc", "RTC-12 fix start",
				connector("IBM RTC", "rtc", "Projects", "Proj", "Issue ID pattern", "RTC-(\\d+)"));
	}

	/** The work item lands in the issue index as closed, mapped to the commit naming it. */
	@Test
	void synchronizesWorkItem() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory);
				Git git = createProject(server, "secret")) {
			server.assertIssue("rtc", "12", "Crash on start", true, new CommitDescriptor("master", ISSUE_COMMIT_TIME));
		}
	}

	/**
	 * The login accepts any password (as the connector's validation sees it), but the server refuses the queries of a
	 * wrong one, and the synchronization reports it.
	 */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory);
				Git git = createProject(server, "wrong")) {
			// Creation succeeds despite the wrong password; the failure shows only as an error
			// count on an RtcIssueSynchronizer run in the project's worker log. The range 0 to
			// Long.MAX_VALUE reads all entries at level INFO.
			assertTrue(server.getIndexLayer().openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, "rtc")
					.getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE).stream()
					.anyMatch(run -> run.getTriggerName().equals("RtcIssueSynchronizer") && run.getErrorCount() > 0));
		}
	}
}
