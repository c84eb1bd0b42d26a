/*
 * Parses a boolean option's string form, accepting only true or false in any letter case, with
 * surrounding whitespace ignored.
 */
package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Option with a boolean value. */
public class BooleanOptionDescriptor extends BehaviourBasedOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BooleanOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	@Override
	protected Object parseValue(String value) throws ProjectConfigurationException {
		String trimmed = value.trim();
		// Boolean.parseBoolean turns every other string into false, so this check keeps a typo
		// such as "yes" from silently becoming false.
		if (!"true".equalsIgnoreCase(trimmed) && !"false".equalsIgnoreCase(trimmed)) {
			throw new ProjectConfigurationException("Not a boolean value for option " + getName() + ": " + value);
		}
		return Boolean.parseBoolean(trimmed);
	}
}
