package com.melnevo.index.notifications.project;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * For every {@link ProjectNotificationRules} contained in the
 * {@link ProjectNotificationRuleIndex}, this checks whether any of its rules
 * match when generating the respective {@link NotificationContext}. If a
 * project notification rule matches, gathers all information relevant for the
 * mail and sends a new "notification mail" containing all this information.
 */
public class ProjectNotifier extends NotifierBase {

	public ProjectNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	public void checkRulesAndNotify() throws StorageException {
		// getRules reads this field, so the index must be opened before the rules are collected.
		projectNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRuleIndex.class, null);

		notificationContext.getLogger().info("Start matching project notification rules.");

		List<ProjectNotificationRule> rules = getRules();
		// Each rule is matched on its own, so an invalid or failing rule is logged and the
		// remaining rules are still processed.
		for (ProjectNotificationRule rule : rules) {
			safelyMatchRule(rule);
		}

		notificationContext.getLogger().info("Finished matching project notification rules.");
	}

	/**
	 * Checks if the given project notification rule matches and sends notification
	 * mails if so. If notification rule violates against the config, logs a warning
	 * to the logger. Other exceptions get logged as errors.
	 */
	private void safelyMatchRule(ProjectNotificationRule rule) {
		// Only these checked exceptions are caught here; runtime exceptions leave this method and
		// end the loop in checkRulesAndNotify.
		try {
			matchRule(rule);
		} catch (InvalidNotificationRuleException e) {
			notificationContext.getLogger()
					.warn("Encountered invalid project notification rule '" + rule.getRuleName() + "'.", e);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			notificationContext.getLogger()
					.error("Encountered exception, when processing notification rule '" + rule.getRuleName() + "'.", e);
		}
	}

	/**
	 * Checks if the given project notification rule matches and sends a new mail if
	 * so.
	 */
	private void matchRule(ProjectNotificationRule rule) throws StorageException, InvalidNotificationRuleException,
			MetricThresholdConfigurationException {
		NotificationThresholdViolationInfo info = rule.matches(notificationContext);
		// Any result other than NO_MATCH sends a mail, so every other result value counts as a
		// match.
		if (info.getResult() == ENotificationThresholdViolationResult.NO_MATCH) {
			return;
		}

		sendMails(rule, info);
	}

	/**
	 * Reads all {@link ProjectNotificationRule}s from the
	 * {@link ProjectNotificationRuleIndex}.
	 */
	private List<ProjectNotificationRule> getRules() throws StorageException {
		PairList<String, ProjectNotificationRules> indexEntries = projectNotificationRuleIndex.getAllEntries();
		List<ProjectNotificationRule> rules = new ArrayList<>();
		// The rules of all index entries are flattened into one list, in the order the index
		// returns its entries.
		for (int i = 0; i < indexEntries.size(); ++i) {
			rules.addAll(indexEntries.getSecond(i).getRules());
		}
		return rules;
	}

	/**
	 * Sends mails for the given rule and violation info to all recipients
	 * configured for the given rule.
	 */
	private void sendMails(ProjectNotificationRule rule, NotificationThresholdViolationInfo info)
			throws StorageException {
		Set<User> recipients = getRecipientUsers(rule);
		// Collecting into a set means users who share an address receive a single mail address
		// entry.
		Set<String> recipientEmailAddresses = getEmailAddressesFromUsers(recipients);
		ProjectNotificationMailHelper builder = new ProjectNotificationMailHelper(
				notificationContext,
				rule,
				info);
		// A mail failure is logged, not rethrown, so the other rules are still matched.
		try {
			String subject = builder.buildSubject();
			String content = builder.buildContent();
			notificationContext.getMailUtils().sendHtmlMail(recipientEmailAddresses,
					subject,
					content,
					notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			notificationContext.getLogger().error("Email sending failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns all users configured for a notification rule.
	 */
	private Set<User> getRecipientUsers(ProjectNotificationRule rule) throws StorageException {
		Set<User> recipients = new HashSet<>();

		List<String> recipientUsernames = rule.getRecipientUsers();
		addEmailUsersToSet(recipientUsernames, recipients);

		List<String> recipientGroups = rule.getRecipientGroups();
		for (String group : recipientGroups) {
			UserGroup userGroup = notificationContext.getUserGroupIndex().getValue(group);
			if (userGroup == null) {
				getLogger().warn("Unknown notification group " + group);
				continue;
			}
			addEmailUsersToSet(userGroup.getUserNames(), recipients);
		}
		return recipients;
	}

	/**
	 * Unknown users and users without an email address are skipped with a warning, so every user
	 * in recipients has a non-empty address.
	 */
	private void addEmailUsersToSet(Collection<String> usernames, Set<User> recipients) {
		for (String username : usernames) {
			User user = userAliasLookup.resolveAliasToUser(username);
			if (user == null) {
				getLogger().warn("Unknown notification user " + username);
			} else if (StringUtils.isEmpty(user.getEmailAddress())) {
				getLogger().warn("Notification user " + username + " has no email address");
			} else {
				recipients.add(user);
			}
		}
	}

	/**
	 * Collects the email addresses of the given users into a single set.
	 */
	private static Set<String> getEmailAddressesFromUsers(Set<User> users) {
		Set<String> emailAddresses = new HashSet<>();
		for (User user : users) {
			emailAddresses.add(user.getEmailAddress());
		}
		return emailAddresses;
	}

	/** An index for storing {@link ProjectNotificationRule}s. */
	private ProjectNotificationRuleIndex projectNotificationRuleIndex;
}
