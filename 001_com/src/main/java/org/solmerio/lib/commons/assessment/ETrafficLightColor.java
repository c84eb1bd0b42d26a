package org.solmerio.lib.commons.assessment;

/**
 * The colors of a traffic light used to rate code and findings, from the worst rating to the least
 * informative one. The order of the constants is persisted (by ordinal).
 */
public enum ETrafficLightColor {

	/** Red: a severe problem. */
	RED("#FF6633"),

	/** Orange: a problem between red and yellow. */
	ORANGE("#FFA500"),

	/** Yellow: a problem of lesser severity. */
	YELLOW("#FFFF22"),

	/** Green: no problem. */
	GREEN("#66CC66"),

	/** Baseline: the element was not changed since the baseline. */
	BASELINE,

	/** Unknown: no rating available. */
	UNKNOWN;

	/** The display color of ratings without a color of their own. */
	private static final String HEX_VALUE_BLACK = "#000000";

	/** The display color as HTML hex string. */
	private final String hexValue;

	ETrafficLightColor() {
		// Reading a static field here is legal only because HEX_VALUE_BLACK is a compile-time
		// constant. Other static fields are not yet set while the constants are built.
		this(HEX_VALUE_BLACK);
	}

	ETrafficLightColor(String hexValue) {
		this.hexValue = hexValue;
	}

	/** Returns the display color as HTML hex string, e.g. "#FF6633". */
	public String getHexValue() {
		return hexValue;
	}
}
