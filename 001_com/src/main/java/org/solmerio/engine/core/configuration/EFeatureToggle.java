package org.solmerio.engine.core.configuration;

/**
 * Switches for features that are off (or on) unless the system property named like the toggle with
 * prefix {@value #PROPERTY_PREFIX} says otherwise.
 */
public enum EFeatureToggle {

	/** Upload of monitoring data. */
	ENABLE_MONITORING_UPLOAD,

	/** Turns off creating webhooks in repositories automatically. */
	DISABLE_AUTOMATIC_WEBHOOK_CREATION,

	/** The abaplint analysis. */
	ENABLE_ABAP_LINT,

	/** Ratings written into source files. */
	ENABLE_SOLMERIO_INFILE_RATING,

	/** Extra report item of Model Advisor reports. */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM;

	/** Prefix of the system properties of the toggles. */
	public static final String PROPERTY_PREFIX = "feature.";

	/** Returns whether the toggle is set. */
	public boolean isEnabled() {
		// The property name is the prefix plus the lowercased constant name, e.g.
		// "feature.enable_abap_lint". Only the value "true", in any case, enables it; unset means
		// off.
		return Boolean.getBoolean(PROPERTY_PREFIX + name().toLowerCase());
	}
}
