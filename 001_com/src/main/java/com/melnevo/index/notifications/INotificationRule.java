package com.melnevo.index.notifications;

/**
 * An interface that must be implemented by all notification rules that can be
 * used to check for possible problems.
 * 
 */
public interface INotificationRule {

	/** Returns the name given to this rule. */
	String getRuleName();
}
