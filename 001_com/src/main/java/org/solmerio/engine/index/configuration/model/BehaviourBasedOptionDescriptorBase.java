package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Base class of options that read and write their value through an {@link IConfigOptionDescriptorBehaviour}. */
public abstract class BehaviourBasedOptionDescriptorBase extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Where the value is kept. */
	private final transient IConfigOptionDescriptorBehaviour behaviour;

	/** Constructor. */
	protected BehaviourBasedOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		// There is no default value and no backing field, and changes always require reanalysis.
		// Because the field is null, subclasses must parse values themselves, since the base
		// parsing reads the field's type.
		super(name, description, null, EConfigVisibility.DEFAULT, true, multilineText, null);
		this.behaviour = behaviour;
	}

	@Override
	public String getTypeName() {
		return behaviour.getTypeName();
	}

	@Override
	public Object retrieveValue() {
		return behaviour.retrieveValue();
	}

	@Override
	protected void storeValue(Object value) {
		behaviour.storeValue(value);
	}

	/** Parses the string form of a value. */
	@Override
	protected abstract Object parseValue(String value) throws ProjectConfigurationException;
}
