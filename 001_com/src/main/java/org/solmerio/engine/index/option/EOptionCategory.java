package org.solmerio.engine.index.option;

/** Categories under which options are shown to the user. */
public enum EOptionCategory {

	/** General settings. */
	GENERAL,

	/** Backups. */
	BACKUP,

	/** Reporting of usage data. */
	USAGE_DATA_REPORTING,

	/** Limits of resources. */
	LIMITS,

	/** SAP systems. */
	SAP,

	/** Git. */
	GIT,

	/** Code reviews. */
	CODE_REVIEW,

	/** Simulink models. */
	SIMULINK,

	/** Uploads of external data. */
	EXTERNAL_UPLOADS,

	/** Metric thresholds. */
	THRESHOLDS;
}
