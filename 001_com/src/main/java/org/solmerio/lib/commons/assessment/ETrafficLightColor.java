package org.solmerio.lib.commons.assessment;

import java.awt.Color;

import org.solmerio.lib.commons.color.ColorUtils;

/**
 * The colors of a traffic light used to rate code and findings. The order of the constants is persisted
 * (by ordinal) and runs from the worst to the least informative rating.
 */
public enum ETrafficLightColor {

	/** Red: a severe problem. */
	RED(Color.RED),

	/** Yellow: a problem of lesser severity. */
	YELLOW(Color.YELLOW),

	/** Green: no problem. */
	GREEN(Color.GREEN),

	/** Baseline: the element was not changed since the baseline. */
	BASELINE(Color.BLUE),

	/** Unknown: no rating available. */
	UNKNOWN(Color.GRAY);

	/** The color used to display this rating. */
	private final Color color;

	ETrafficLightColor(Color color) {
		this.color = color;
	}

	/** Returns the color used to display this rating. */
	public Color getColor() {
		return color;
	}

	/** Returns the display color as HTML hex string, e.g. "#FF0000". */
	public String getHexValue() {
		return ColorUtils.toHtmlString(color);
	}
}
