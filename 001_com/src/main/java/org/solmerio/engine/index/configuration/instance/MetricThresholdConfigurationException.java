package org.solmerio.engine.index.configuration.instance;

/** Thrown if a metric threshold configuration is invalid. */
public class MetricThresholdConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThresholdConfigurationException(String message) {
		// Messages built by the validation name the configuration, group or threshold concerned.
		super(message);
	}

	/** Constructor. */
	public MetricThresholdConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
