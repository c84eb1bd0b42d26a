/*
 * After a revision's analysis, decides whether mail notifications apply and, if so, runs each
 * notifier for the project. execute returns early for commits on ignored branches or pre-commit
 * commits. It then reads the mail option from the global storage system's server option index and
 * stops if mails are off or shadow mode is on. Only after that does it build a
 * NotificationContext, and a null context means nothing runs. executeNotifiers gives the findings,
 * project and metric notifiers one shared context and alias lookup. getReadStores widens the base
 * class's store set.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger for the notification mailing task. Executes all notifiers if the
 * profile deems it necessary to do so.
 * 
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		if (SchedulingConstants.isOnIgnoredBranch(commit) || PreCommitUtils.isPrecommitCommit(commit)) {
			// no need to send notifications in any of these cases
			return;
		}

		SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		ServerOptionIndex serverOptionIndex = globalPartition
				.openGlobalIndex(ServerOptionIndex.class, null);
		MailNotificationOption mailOptions = MailUtils.getNotificationOption(serverOptionIndex);

		// True when mails are not activated or shadow mode is on; for example, mails activated
		// with shadow mode on still returns here.
		boolean mailsDisabled = !mailOptions.isMailsActivated || ShadowModeOption.isShadowModeEnabled(globalPartition);
		if (mailsDisabled) {
			// no need to check this on every individual notifier
			return;
		}

		NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
				indexLayer, getLogger());
		// A null context ends the run silently, with nothing logged.
		if (notificationContext != null) {
			executeNotifiers(notificationContext);
		}
	}

	/** Executes all notifiers on the current project. */
	private void executeNotifiers(NotificationContext context) throws StorageException {
		List<NotifierBase> notifiers = new ArrayList<>();
		// One alias lookup, built from the global storage system, is shared by all three
		// notifiers.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		notifiers.add(new FindingsNotifier(context, userAliasLookup));
		notifiers.add(new ProjectNotifier(context, userAliasLookup));
		notifiers.add(new MetricNotifier(context, userAliasLookup));

		// Notifiers run in list order: findings, project, metrics. A StorageException in one is
		// logged and the loop goes on to the next. Other exceptions are not caught and end the
		// loop.
		for (NotifierBase notifier : notifiers) {
			try {
				notifier.checkRulesAndNotify();
			} catch (StorageException e) {
				getLogger().error("Error while executing notifier", e);
			}

		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// Union of the base class's stores with three more; the findings mail helper opens the
		// commit alert and finding churn list indexes.
		return CollectionUtils.unionSet(super.getReadStores(),
				Arrays.asList("repository-log", "commit-alerts", "finding-churn-list"));
	}
}
