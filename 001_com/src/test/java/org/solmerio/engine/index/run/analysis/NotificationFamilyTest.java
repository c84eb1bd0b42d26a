package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Notifications: after a commit of the master branch, the notification trigger mails the recipients
 * of a project rule whose metric at the project's root crossed the rule's threshold, and the users
 * with read access to the project whose findings or metric rule matches, through the SMTP server of
 * the server options (one the test runs on the loopback address). Options, users, group, roles and
 * rules are stored through the server's requests.
 */
class NotificationFamilyTest extends AnalysisFamilyTestBase {

	/**
	 * Rules on the coverable lines of the project (exposed by the coverage group) with a threshold
	 * above the first commit's value and on added findings: the commit that adds statements across it
	 * and a naming violation sends Bob, who reads the project through his group's role, a mail of each
	 * rule, naming the project and the new value (the subject in plain text); Carol, with the same
	 * rules but no role, gets none. Then, with the roles changed while the server runs (Carol given
	 * {@code Developer}, the group's roles emptied), the next commit's findings mail goes to Carol only.
	 */
	@Test
	void rulesMailUsersWithAccess() throws Exception {
		// The handler runs on the SMTP server's threads while the test reads the list.
		List<String> mails = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port. Each entry is the recipient, a newline, then
		// the raw message, and the assertions rely on that first line.
		SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
				.messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data,
						StandardCharsets.UTF_8)))
				.build();
		smtp.start();
		try {
			// A threshold of 4 lies between the first commit's 1 coverable line and the second's
			// 5; the empty path is the root.
			String metricRule = "{\"rules\": [{\"ruleName\": \"Big root\", \"projectName\": \"" + PROJECT
					+ "\", \"metricName\": \"Test Coverable Lines\", \"thresholdValue\": \"4\", \"uniformPath\": \"\"}]}";
			String findingsRule = "{\"rules\": [{\"ruleName\": \"New findings\", \"committers\": [], \"projects\": [\""
					+ PROJECT + "\"], \"triggers\": [\"ADDED_FINDINGS\"], \"excludedCategories\": [], "
					+ "\"excludedGroups\": []}]}";
			// The port is known only after start, from getPortAllocated.
			server.request("option server ts.smtp {\"host\": \"127.0.0.1\", \"port\": " + smtp.getPortAllocated()
					+ ", \"sender\": \"server@example.com\"}",
					"user {\"username\": \"bob\", \"firstName\": \"Bob\", \"emailAddress\": \"bob@example.com\"}",
					"user {\"username\": \"carol\", \"firstName\": \"Carol\", \"emailAddress\": \"carol@example.com\"}",
					"group {\"name\": \"readers\", \"userNames\": [\"bob\"]}",
					"roles {\"subjectType\": \"GROUP\", \"subjectId\": \"readers\", \"projectRoles\": {\"" + PROJECT
							+ "\": [\"Developer\"]}}",
					"rules project bob {\"rulesWithConstantThreshold\": [{\"ruleName\": \"Too big\", "
							+ "\"projectNames\": [\"" + PROJECT + "\"], \"metricDisplayName\": \"Test Coverable Lines\", "
							+ "\"thresholdValue\": 4, \"type\": \"VALUE\", \"recipientUsers\": [\"bob\"], "
							+ "\"recipientGroups\": []}], \"rulesWithThresholdFromConfiguration\": []}",
					"rules metric bob " + metricRule, "rules metric carol " + metricRule,
					"rules findings bob " + findingsRule, "rules findings carol " + findingsRule);

			analyse(MetricDirectoryTest.coverageProfile(), "A.java", MetricDirectoryTest.ONE_STATEMENT);
			// The first analysis crosses no threshold and adds no findings to report, so nothing
			// is sent.
			assertEquals(List.of(), mails);

			// Four x++ raise the coverable lines from 1 to 5, crossing 4; Bad_Name adds a naming
			// finding.
			commit("A.java", MetricDirectoryTest.ONE_STATEMENT.replace("\t}\n}",
					"\t\tx++;\n".repeat(4) + "\t}\n\tvoid Bad_Name() {\n\t}\n}"));
			retrieveGitChanges();
			awaitRun("NotificationTrigger@master:" + time);
			// One mail for each of Bob's rules (project rule, metric rule, findings rule), none
			// for Carol.
			assertEquals(3, mails.size(), mails.toString());
			assertTrue(mails.stream().allMatch(mail -> mail.startsWith("bob@example.com\n")), mails.toString());
			assertTrue(mails.stream().anyMatch(mail -> mail.contains("<li>Project: Family project</li>")
					&& mail.contains("from <b>1.0</b> to <b>5.0</b>")
					&& mail.replace("\r\n", "").contains("in project 'Family project'")), mails.toString());
			assertTrue(mails.stream().anyMatch(mail -> mail.contains("New findings for commit")), mails.toString());
			assertTrue(mails.stream().anyMatch(mail -> mail.contains("Big root")), mails.toString());

			// Cleared so that only the second commit's mails are checked below.
			mails.clear();
			server.request("roles {\"subjectType\": \"USER\", \"subjectId\": \"carol\", \"projectRoles\": {\""
					+ PROJECT + "\": [\"Developer\"]}}",
					"roles {\"subjectType\": \"GROUP\", \"subjectId\": \"readers\", \"projectRoles\": {}}");
			// Other_Bad adds one more finding; the check below looks only at findings mails.
			commit("A.java", MetricDirectoryTest.ONE_STATEMENT.replace("\t}\n}",
					"\t\tx++;\n".repeat(4) + "\t}\n\tvoid Bad_Name() {\n\t}\n\tvoid Other_Bad() {\n\t}\n}"));
			retrieveGitChanges();
			awaitRun("NotificationTrigger@master:" + time);
		} finally {
			// Stopped in finally so that a failure does not leave the server bound to its port.
			smtp.stop();
		}
		// The recipient is taken from each entry's first line, which the handler wrote.
		assertEquals(List.of("carol@example.com"), mails.stream().filter(mail -> mail.contains("New findings for"))
				.map(mail -> mail.substring(0, mail.indexOf('\n'))).toList(), mails.toString());
	}
}
