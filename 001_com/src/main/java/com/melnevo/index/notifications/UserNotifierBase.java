package com.melnevo.index.notifications;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A base class for all notifiers that operate on profiles and send profile
 * information to a user (presumably via email).
 * 
 */
public abstract class UserNotifierBase<T extends INotificationRules<?>> extends NotifierBase {

	/** Constructor. */
	public UserNotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		// initialize must run first because the entries and rules read afterwards depend on data
		// it prepares.
		initialize();
		sendMailsToQualifyingUsers();
	}

	/** Sends mails to all users that are in the profile. */
	private void sendMailsToQualifyingUsers() throws StorageException {
		PairList<String, T> allNotificationEntries = getAllNotificationEntries();
		for (int i = 0; i < allNotificationEntries.size(); ++i) {
			String username = allNotificationEntries.getFirst(i);
			// Entries are keyed by alias; the alias may not resolve, in which case
			// mayAccessProject rejects the null user.
			User user = userAliasLookup.resolveAliasToUser(username);
			String projectName = notificationContext.getProjectId();

			// Users without read access to the project are silently skipped.
			if (mayAccessProject(user, projectName)) {
				processRules(user, allNotificationEntries.getSecond(i));
			}
		}
	}

	/** Processes the rules and sends a mail to the given user if necessary. */
	protected abstract void processRules(User user, T notificationData) throws StorageException;

	/** Returns all entries from profile to be processed */
	protected abstract PairList<String, T> getAllNotificationEntries() throws StorageException;

	/** Let's each Notifier initialize the data they need */
	protected abstract void initialize() throws StorageException;
}
