package org.solmerio.engine.index.baseline;

import java.io.Serializable;

/** A baseline of a project: a named point in time that analyses can compare against. */
public class BaselineInfo implements Serializable {

	/**
	 * A fixed UID keeps stored baselines readable across compatible changes of the fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The point in time (milliseconds since the epoch). */
	private final long timestamp;

	/** Constructor. */
	public BaselineInfo(String name, String description, long timestamp) {
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}
}
