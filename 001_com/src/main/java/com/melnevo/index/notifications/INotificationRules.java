package com.melnevo.index.notifications;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An interface that must be implemented by all notification rule lists.
 * 
 */
public interface INotificationRules<T extends INotificationRule> {

	/** Returns the list of {@link INotificationRule}. */
	UnmodifiableList<T> getRules();
}
