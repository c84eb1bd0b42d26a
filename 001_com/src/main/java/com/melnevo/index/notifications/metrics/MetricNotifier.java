package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.UserNotifierBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Notifier for {@link MetricNotificationRules} that sends a notification in the form of an email when a threshold
 * for a certain metric has been violated. The matched rules and their violations are listed in the notification.
 */
public class MetricNotifier extends UserNotifierBase<MetricNotificationRules> {

	/** The index that stores the rules. */
	protected MetricNotificationRuleIndex metricNotificationRuleIndex;

	/** Helper to build the mail subject and content. */
	protected MetricNotificationMailHelper metricNotificationMailHelper;

	/** Constructor. */
	public MetricNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/**
	 * Runs before any rules are processed, so the helper and rule index used by processRules and
	 * getAllNotificationEntries are set here rather than in the constructor.
	 */
	@Override
	protected void initialize() throws StorageException {
		metricNotificationMailHelper = new MetricNotificationMailHelper(notificationContext);
		// The rule index is global, so one store holds the rules of all projects; filtering by
		// project happens later in matchesProject.
		metricNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricNotificationRuleIndex.class, null);
	}

	@Override
	protected void processRules(User user, MetricNotificationRules notificationRules) throws StorageException {
		// Collects only rules that match this project and report a violation; an empty list means
		// no mail is sent.
		List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo = new ArrayList<>();
		for (MetricNotificationRule metricNotificationRule : notificationRules.getRules()) {
			// Rules for other projects are skipped before evaluation, so their metric checks never
			// run.
			if (!matchesProject(metricNotificationRule)) {
				continue;
			}

			addInfoOfValidRule(matchedRulesToInfo, metricNotificationRule);
		}

		// At most one mail per user and processRules call, listing every violated rule together
		// rather than one mail per rule.
		if (!matchedRulesToInfo.isEmpty()) {
			sendEmail(user, metricNotificationMailHelper.buildSubject(),
					metricNotificationMailHelper.buildContent(matchedRulesToInfo));
		}
	}

	/** Adds the information of the violation to the given list. */
	private void addInfoOfValidRule(List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo,
			MetricNotificationRule metricNotificationRule) throws StorageException {
		try {
			// An invalid rule is logged and skipped so it cannot stop the remaining rules of the
			// same user from being evaluated.
			NotificationThresholdViolationInfo info = metricNotificationRule.matches(notificationContext);
			if (info.isViolated()) {
				matchedRulesToInfo.add(new MetricNotificationRuleToViolationInfo(metricNotificationRule, info));
			}
		} catch (InvalidNotificationRuleException e) {
			notificationContext.getLogger()
					.error("Encountered invalid notification rule: " + metricNotificationRule.getRuleName(), e);
		}
	}

	/** Checks if the project ID or alias of the context matches the project of the rule. */
	private boolean matchesProject(MetricNotificationRule metricNotificationRule) {
		// A rule names exactly one project; it matches when that name equals either the project ID
		// or its alias. A null project name on the rule throws here.
		return metricNotificationRule.getProjectName().equals(notificationContext.getProjectId())
				|| metricNotificationRule.getProjectName().equals(notificationContext.getProjectAlias());
	}

	@Override
	protected PairList<String, MetricNotificationRules> getAllNotificationEntries() throws StorageException {
		// Each entry pairs a key with that key's rule set; processRules is then called per user
		// with that set.
		return metricNotificationRuleIndex.getAllEntries();
	}


}
