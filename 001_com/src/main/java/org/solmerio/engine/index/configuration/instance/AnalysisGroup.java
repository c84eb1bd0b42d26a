package org.solmerio.engine.index.configuration.instance;

/** The settings of an analysis group in an analysis profile: its option values by option name. */
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/**
	 * Changing this makes instances serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AnalysisGroup(String name) {
		super(name);
	}
}
