package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Thrown if the settings of a connector are invalid or its server cannot be reached; a kind of configuration error. */
public class ConnectorValidationException extends ProjectConfigurationException {

	/**
	 * Subclassing ProjectConfigurationException lets callers that handle only configuration errors
	 * also receive failed connector checks.
	 */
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
