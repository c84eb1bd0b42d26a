/*
 * Sends a findings mail to a user when one of that user's stored findings rules matches the
 * current commit. initialize must run before the other two methods, since they use the index and
 * mail helper it creates. It also builds the mail body once, and every mail reuses that body.
 * getAllNotificationEntries supplies the stored rule sets keyed by string. processRules checks one
 * rule set against the commit's committer, the activated triggers and the finding churn, and sends
 * at most one mail.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.UserNotifierBase;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/** Notifier that walks all rules and sends notification mails to users about findings. */
public class FindingsNotifier extends UserNotifierBase<FindingsNotificationRules> {

	/**
	 * Set by initialize and null until it has run.
	 */
	private FindingsNotificationRuleIndex findingsNotificationRuleIndex;
	private FindingsNotificationMailHelper findingsNotificationMailHelper;
	private String mailContent;

	/** Constructor. */
	public FindingsNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	protected void initialize() throws StorageException {
		// The rules span projects, so they are read from the global storage system rather than a
		// project-scoped one.
		findingsNotificationRuleIndex = notificationContext.getGlobalStorageSystem().openGlobalIndex(
				FindingsNotificationRuleIndex.class, null);
		findingsNotificationMailHelper = new FindingsNotificationMailHelper(notificationContext);
		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());

		// Built once per notifier, so every user gets the same body and only the subject varies
		// with the matched rule.
		mailContent = findingsNotificationMailHelper.buildMailContent(baseUrl);
	}

	/** {@inheritDoc} */
	@Override
	protected void processRules(User user, FindingsNotificationRules notificationRules) throws StorageException {
		// Triggers, churn and committer are read once and then used for every rule in this user's
		// set.
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = findingsNotificationMailHelper
				.getActivatedTriggers();
		FindingChurnList findingChurnList = findingsNotificationMailHelper.getFindingChurnList();
		String commitUserName = notificationContext.getCommitUserName();
		// findFirst stops at the first matching rule, so later rules are not evaluated. Only that
		// rule's name goes into the subject, and the user gets one mail even if several rules
		// would match.
		Optional<FindingsNotificationRule> matchedRule = notificationRules.getRules().stream()
				.filter(rule -> rule.matches(notificationContext, commitUserName, activatedTriggers, findingChurnList))
				.findFirst();

		if (matchedRule.isPresent()) {
			String revision = notificationContext.getRepositoryLogEntry().getRevision();
			String subject = findingsNotificationMailHelper.buildSubject(notificationContext.getProjectId(),
					matchedRule.get().getRuleName(), revision);
			sendEmail(user, subject, mailContent);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, FindingsNotificationRules> getAllNotificationEntries() throws StorageException {
		return findingsNotificationRuleIndex.getAllEntries();
	}
}
