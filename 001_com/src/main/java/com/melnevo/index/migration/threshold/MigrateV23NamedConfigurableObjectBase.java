package com.melnevo.index.migration.threshold;

/**
 * A named object, to be used as base class for all configurable elements.
 */
public abstract class MigrateV23NamedConfigurableObjectBase
		extends
			MigrateV23ConfigurableObjectBase {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the named object;
	 */
	@SuppressWarnings("unused")
	private final String name;

	/**
	 * The constructor requiring the configuration name.
	 * 
	 * @param name
	 *            the name of the object.
	 */
	protected MigrateV23NamedConfigurableObjectBase(String name) {
		// Runs first so the inherited options map exists before the name is set.
		super();
		// Final, so this constructor is the only place the name is assigned; null is stored as
		// given.
		this.name = name;
	}

}
