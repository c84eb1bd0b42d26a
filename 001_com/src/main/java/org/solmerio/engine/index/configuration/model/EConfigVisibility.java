package org.solmerio.engine.index.configuration.model;

/** How prominently a configuration option is shown to the user. */
public enum EConfigVisibility {

	/** Shown always. */
	DEFAULT,

	/** Shown in the advanced settings. */
	ADVANCED,

	/** Shown to experts only. */
	EXPERT,

	/** Shown for experimental features only. */
	EXPERIMENTAL;
}
