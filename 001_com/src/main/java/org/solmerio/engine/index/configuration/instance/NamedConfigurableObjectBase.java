package org.solmerio.engine.index.configuration.instance;

/** A {@link ConfigurableObjectBase} with a name. */
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		// Kept unchecked; getName and toString both return exactly this value.
		this.name = name;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
