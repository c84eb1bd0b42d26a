// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the checked exception of RFC calls.
package com.sap.conn.jco;

/**
 * Thrown when an RFC call fails; the group tells the kind of failure.
 */
public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	/** the server cannot be reached or answered wrongly. */
	public static final int JCO_ERROR_COMMUNICATION = 102;

	/** the server refused the logon. */
	public static final int JCO_ERROR_LOGON_FAILURE = 103;

	/** the function module raised an exception. */
	public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

	/** the destination is not configured or its configuration cannot be used. */
	public static final int JCO_ERROR_CONFIGURATION = 135;

	private final int group;
	private final String key;

	public JCoException(int group, String key, String message) {
		super(message);
		this.group = group;
		this.key = key;
	}

	public JCoException(int group, String key, String message, Throwable cause) {
		super(message, cause);
		this.group = group;
		this.key = key;
	}

	public int getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}
}
