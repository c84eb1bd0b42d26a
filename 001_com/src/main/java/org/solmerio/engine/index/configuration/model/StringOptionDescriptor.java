/*
 * Option descriptor that takes the configured text as its value.
 */
package org.solmerio.engine.index.configuration.model;

/** Option with a string value. */
public class StringOptionDescriptor extends BehaviourBasedOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StringOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	@Override
	protected Object parseValue(String value) {
		// No trimming or checks here, unlike the number and threshold descriptors, so surrounding
		// spaces stay in the value.
		return value;
	}
}
