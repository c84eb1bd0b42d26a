package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.subethamail.smtp.server.SMTPServer;

import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRules;

/**
 * Notifications: after a commit of the master branch, the notification trigger mails the recipients
 * of a project rule whose metric at the project's root crossed the rule's threshold, through the
 * SMTP server of the server options (one the test runs on the loopback address).
 */
class NotificationFamilyTest extends AnalysisFamilyTestBase {

	/**
	 * A rule on the coverable lines of the project (exposed by the coverage group) with a threshold
	 * above the first commit's value: the commit that adds statements across it sends the
	 * recipient a mail naming the project and the new value.
	 */
	@Test
	void projectRuleMailsViolation() throws Exception {
		List<String> mails = new CopyOnWriteArrayList<>();
		SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
				.messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data,
						StandardCharsets.UTF_8)))
				.build();
		smtp.start();
		try {
			IndexLayer indexLayer = server.getIndexLayer();
			SmtpServerOptions options = new SmtpServerOptions();
			options.host = "127.0.0.1";
			options.port = smtp.getPortAllocated();
			options.sender = "server@example.com";
			ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
					SmtpServerOptions.OPTION_NAME, null, options, indexLayer.openGlobalIndex(ServerOptionIndex.class));
			indexLayer.openGlobalIndex(UserIndex.class).setValue("bob",
					new User("bob", "Bob", "B", "bob@example.com", ""));
			indexLayer.openGlobalIndex(ProjectNotificationRuleIndex.class).setValue("bob",
					JsonUtils.deserializeFromJson("{\"rulesWithConstantThreshold\": [{\"ruleName\": \"Too big\", "
							+ "\"projectNames\": [\"" + PROJECT + "\"], \"metricDisplayName\": \"Test Coverable Lines\", "
							+ "\"thresholdValue\": 4, \"type\": \"VALUE\", \"recipientUsers\": [\"bob\"], "
							+ "\"recipientGroups\": []}], \"rulesWithThresholdFromConfiguration\": []}",
							ProjectNotificationRules.class));

			analyse(MetricDirectoryTest.coverageProfile(), "A.java", MetricDirectoryTest.ONE_STATEMENT);
			assertEquals(List.of(), mails);

			commit("A.java", MetricDirectoryTest.ONE_STATEMENT.replace("\t}\n}", "\t\tx++;\n".repeat(4) + "\t}\n}"));
			server.retrieveGitChanges(PROJECT);
			awaitRun("NotificationTrigger@master:" + time);
		} finally {
			smtp.stop();
		}
		assertEquals(1, mails.size(), mails.toString());
		String mail = mails.get(0);
		assertTrue(mail.startsWith("bob@example.com\n") && mail.contains("<li>Project: Family project</li>")
				&& mail.contains("from <b>1.0</b> to <b>5.0</b>"), mail);
	}
}
