package org.solmerio.engine.core.core;

/**
 * Object that bundles processor parameters. Fields of this type annotated with
 * {@link ASolmeRioParameterObject} contribute their parameters to the processor.
 */
public interface ISolmeRioParameterObject {
	// marker
}
