package com.melnevo.index.notifications;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This is the threshold type used in the notification check.
 * 
 */
@ExportToTypeScript
public enum ENotificationThresholdType {

	/** Uses the red threshold of the threshold configuration. */
	RED(ETrafficLightColor.RED),

	/** Uses the yellow threshold of the threshold configuration. */
	YELLOW(ETrafficLightColor.YELLOW),

	/** Uses a fixed threshold value. */
	VALUE(ETrafficLightColor.UNKNOWN);

	/** The traffic light color that refers to this threshold type. */
	private final ETrafficLightColor color;

	/** Constructor. */
	private ENotificationThresholdType(ETrafficLightColor color) {
		// VALUE maps to UNKNOWN because a fixed value comes from no threshold configuration; the
		// checker's switch over configured thresholds accepts only RED and YELLOW.
		this.color = color;
	}

	/** Returns the traffic light color that refers to this threshold type. */
	public ETrafficLightColor getColor() {
		return color;
	}
}
