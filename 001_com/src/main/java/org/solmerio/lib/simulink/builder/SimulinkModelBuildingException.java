package org.solmerio.lib.simulink.builder;

/**
 * Thrown if a Simulink model cannot be read.
 */
public class SimulinkModelBuildingException extends Exception {

	/**
	 * The exception adds no fields, so the serialized form is that of Exception.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}

	/** Constructor. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		// Keeps the underlying parse or I/O error as the cause.
		super(message, cause);
	}
}
