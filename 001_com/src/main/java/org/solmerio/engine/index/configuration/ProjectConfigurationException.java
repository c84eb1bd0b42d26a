package org.solmerio.engine.index.configuration;

/** Thrown if a project or analysis profile cannot be configured as given. */
public class ProjectConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ProjectConfigurationException(Throwable cause) {
		// As with any Throwable built from a cause alone, the message becomes the cause's
		// toString().
		super(cause);
	}
}
