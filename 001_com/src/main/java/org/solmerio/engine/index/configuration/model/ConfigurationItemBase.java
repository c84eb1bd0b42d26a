package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Base class of the items of an analysis group: findings, metrics and options. */
public abstract class ConfigurationItemBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the item, unique within its analysis group. */
	private final String name;

	/** The description shown to the user. */
	private final String description;

	/** Constructor. */
	protected ConfigurationItemBase(String name, String description) {
		// Neither value is checked, and uniqueness of the name within a group is not enforced
		// here.
		this.name = name;
		this.description = description;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** Sets the value of this item from its string form as stored in an analysis profile. */
	public abstract void setValue(String value) throws ProjectConfigurationException;

	@Override
	public String toString() {
		// Example: an item named "depth" of class BooleanOptionDescriptor gives
		// "BooleanOptionDescriptor depth".
		return getClass().getSimpleName() + " " + name;
	}
}
