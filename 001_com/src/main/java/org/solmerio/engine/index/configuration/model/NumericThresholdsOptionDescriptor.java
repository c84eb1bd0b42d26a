/*
 * Option descriptor whose parseValue trims the text and reads it with NumericThresholds.parse,
 * reporting malformed input as a ProjectConfigurationException.
 */
package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Option whose value is a pair of {@link NumericThresholds}. */
public class NumericThresholdsOptionDescriptor extends BehaviourBasedOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NumericThresholdsOptionDescriptor(String name, String description,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	@Override
	protected Object parseValue(String value) throws ProjectConfigurationException {
		try {
			// "10, 20" gives yellow 10 and red 20; "10" splits into one part and, like a
			// non-number, throws NumberFormatException.
			return NumericThresholds.parse(value.trim());
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid thresholds for option " + getName() + ": " + value, e);
		}
	}
}
