/*
 * Option descriptor for numbers: parseValue trims the text and hands it to the parser given at
 * construction, reporting a NumberFormatException as a ProjectConfigurationException that names
 * the option.
 */
package org.solmerio.engine.index.configuration.model;

import java.util.function.Function;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Option with a numeric value of type T. */
public class NumberOptionDescriptor<T extends Number> extends BehaviourBasedOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Parses the string form of a number. */
	private final transient Function<String, T> parser;

	/** Constructor. */
	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
			Function<String, T> parser) {
		super(name, description, false, behaviour);
		this.parser = parser;
	}

	@Override
	protected Object parseValue(String value) throws ProjectConfigurationException {
		try {
			// With Integer::parseInt as parser, " 42 " yields 42, while "4x" throws and is
			// rethrown below; only NumberFormatException is caught.
			return parser.apply(value.trim());
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Not a number for option " + getName() + ": " + value, e);
		}
	}
}
