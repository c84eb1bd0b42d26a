package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/** Severity of assessment of finding and aggregated elements. */
public enum V48ETrafficLightColor {

	/** The finding is very important. */
	RED("#FF6633"),

	/** The finding is important. */
	ORANGE("#FFA500"),

	/** The finding is not that important. */
	YELLOW("#FFFF22"),

	/** The finding is unimportant (most findings fall into this category). */
	GREEN("#66CC66"),

	/** Baseline color. */
	BASELINE,

	/** The color is unknown. */
	UNKNOWN;

	/** The capitalized name. */
	private final String displayText = name().substring(0, 1) + name().substring(1).toLowerCase();

	/** The first letter of the name. */
	private final String shortDisplayText = name().substring(0, 1);

	/** Hex value of color to use in popup etc. */
	private final String hexValue;

	/**
	 * Color used for constants declared without a hex value, namely BASELINE and UNKNOWN.
	 */
	private static final String HEX_VALUE_BLACK = "#000000";

	/**
	 * Passes black to the other constructor for constants that give no hex value.
	 */
	V48ETrafficLightColor() {
		this(HEX_VALUE_BLACK);
	}

	V48ETrafficLightColor(String hexValue) {
		this.hexValue = hexValue;
	}
}
