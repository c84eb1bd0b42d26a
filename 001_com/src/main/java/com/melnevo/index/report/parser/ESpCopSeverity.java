package com.melnevo.index.report.parser;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Possible values for (Severity) attributes in SpCop files. */
public enum ESpCopSeverity {

	/** Traffic light warning findings. */
	Warning(ETrafficLightColor.YELLOW),

	/** Traffic light critical warning findings. */
	CriticalWarning(ETrafficLightColor.YELLOW),

	/** Traffic light error findings. */
	Error(ETrafficLightColor.RED),

	/** Traffic light critical error findings. */
	CriticalError(ETrafficLightColor.RED);

	/** The color of the finding. */
	private final ETrafficLightColor color;

	/** Create a new {@link ESpCopSeverity} of the given color. */
	private ESpCopSeverity(ETrafficLightColor color) {
		// Both the warning kinds map to YELLOW and both the error kinds map to RED, so the
		// "Critical" variants do not change the color.
		this.color = color;
	}

	/** Returns the {@link ETrafficLightColor} for this {@link ESpCopSeverity}. */
	public ETrafficLightColor getColor() {
		return color;
	}
}
