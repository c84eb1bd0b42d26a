package com.melnevo.index.findings.calculation;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enum values can be used to switch between different kind of blacklist filter options. */
@ExportToTypeScript
public enum EBlacklistingOption {
	/** Filter out the blacklisted, tolerated and false positive findings. Represents the default setting. */
	EXCLUDED,
	/** Do not filter out any finding. */
	ALL,
	/** Only provide findings that have been blacklisted */
	ONLY_BLACKLISTED,
	/** Only provide findings that are tolerated */
	ONLY_TOLERATED,
	/** Only provide findings marked as false positives */
	ONLY_FALSE_POSITIVES
}
