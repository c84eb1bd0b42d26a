package org.solmerio.engine.index.configuration.instance;

/**
 * The configuration of a connector of a project: its type (the readable name of the repository or
 * issue tracker kind) and its option values by option name.
 */
public class ConnectorConfiguration extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** Name of the option holding the identifier of the connector within the project. */
	public static final String IDENTIFIER_OPTION_NAME = "Repository identifier";

	/** The type of the connector. */
	private final String type;

	/** Constructor. */
	public ConnectorConfiguration(String type) {
		this.type = type;
	}

	/** @see #type */
	public String getType() {
		return type;
	}

	/** Returns the identifier of the connector within the project; {@code null} if none is set. */
	public String getIdentifier() {
		// The identifier is an ordinary option under this name, so setOptionValue with this name
		// changes it.
		return getOptionValue(IDENTIFIER_OPTION_NAME);
	}

	@Override
	public String toString() {
		// Prints "null" for an unset identifier, e.g. type T without identifier gives "T null".
		return type + " " + getIdentifier();
	}
}
