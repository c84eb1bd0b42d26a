package org.solmerio.engine.index.configuration.model;

/** Thrown if the settings of a connector are invalid or its server cannot be reached. */
public class ConnectorValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ConnectorValidationException(Throwable cause) {
		super(cause);
	}
}
