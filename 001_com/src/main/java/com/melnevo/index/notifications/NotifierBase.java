/*
 * Shared base for notifiers: holds the notification context and alias lookup handed in by the
 * trigger, and gives subclasses a project permission check and mail sending. Subclasses put their
 * logic in checkRulesAndNotify. mayAccessProject assembles permission data from the global storage
 * system and asks whether the user may read the project. sendEmail logs and returns instead of
 * throwing when a user has no address or the mail fails. A caller looping over users therefore
 * goes on past one bad recipient.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;

import java.util.Collections;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A generic base class for notifiers. Subclasses need to implement
 * {@link #checkRulesAndNotify()} and perform the concrete checks.
 * 
 */
public abstract class NotifierBase {

	/** Notification context. */
	protected final NotificationContext notificationContext;

	/** Lookup for user aliases. */
	protected UserAliasLookup userAliasLookup;

	/** Constructor. */
	public NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** Returns the logger. */
	protected ILogger getLogger() {
		return notificationContext.getLogger();
	}

	/** Checks, whether a user is allowed to access a project. */
	protected boolean mayAccessProject(User user, String projectId) throws StorageException {
		// A null user, such as an alias that resolved to no user, counts as having no access
		// instead of failing.
		if (user == null) {
			return false;
		}

		// Cache access comes from the provider registered under the global storage system name,
		// the same system the permission and project indexes below are opened from.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = notificationContext.getIndexLayer()
				.getStorageCacheProvider().getCacheProvider(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME)
				.getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = notificationContext.getUserGroupIndex();
		ProjectIndex projectIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class);

		// The provider and the permission object are built anew on every call, so checking many
		// users repeats this setup per user.
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);
		// The project id goes both to the constructor and to mayReadProject; the result is the
		// read permission for that project.
		return new ServicePermissions(userPermissionsProvider.getUserPermissions(user), projectId, projectIndex,
				permissionIndex).mayReadProject(projectId);
	}

	/** Checks all rules and notifies if necessary. */
	public abstract void checkRulesAndNotify() throws StorageException;

	/** Sends mail to a user. */
	protected void sendEmail(User user, String mailSubject, String mailContent) throws StorageException {
		// The user must not be null here, since the address is read without a check.
		String emailAddress = user.getEmailAddress();
		// A null or empty address only logs a warning naming the user and returns, so the caller
		// carries on.
		if (StringUtils.isEmpty(emailAddress)) {
			notificationContext.getLogger().warn("Can not send notification email to user " + user.getUsername()
					+ " because no email address was provided.");
			return;
		}

		// Sends HTML mail to a one-element recipient list. A MailException is logged with its
		// cause and swallowed, while a StorageException passes to the caller.
		try {
			notificationContext.getMailUtils().sendHtmlMail(Collections.singletonList(emailAddress), mailSubject,
					mailContent, notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			notificationContext.getLogger().error("Email sending failed: " + e.getMessage(), e);
		}
	}
}
