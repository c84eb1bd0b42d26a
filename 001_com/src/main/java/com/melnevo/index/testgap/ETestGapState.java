package com.melnevo.index.testgap;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Possible states of a method within a Test Gap page. */
@ExportToTypeScript
public enum ETestGapState {

	/**
	 * Was executed at least once within the time range independent of when it was
	 * last changed.
	 */
	EXECUTED("Executed", "Was executed at least once within the time range", ETrafficLightColor.GREEN.getHexValue()),

	/** Not executed within the time range. */
	NOT_EXECUTED("Not executed", "Not executed within the time range", ColorUtils.toHtmlString(Color.GRAY)),

	/**
	 * Was tested after the latest modification were made to the method.
	 */
	TESTED_CHURN("Tested churn", "Was tested after the latest modification", ETrafficLightColor.GREEN.getHexValue()),

	/**
	 * Method existed at the baseline and was not tested after its latest
	 * modification within the time range.
	 */
	UNTESTED_CHANGE("Untested modification",
			"Method existed at the baseline and was not tested after its latest modification",
			ColorUtils.toHtmlString(Color.ORANGE)),

	/**
	 * Method was added after the baseline and was not tested after its latest
	 * modification within the time range.
	 */
	UNTESTED_ADDITION("Untested addition",
			"Method was added after the baseline and was not tested after its latest modification",
			ETrafficLightColor.RED.getHexValue()),

	/** Was not changed since the baseline. */
	UNCHANGED("Unchanged", "Was not changed since the baseline", ColorUtils.toHtmlString(Color.GRAY)),

	/** Not available / Not relevant. */
	NA("", "", ColorUtils.toHtmlString(Color.GRAY));

	/** A list of relevant states for the test gap tree map. The order is relevant. */
	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = Arrays.asList(TESTED_CHURN, UNTESTED_CHANGE,
			UNTESTED_ADDITION, UNCHANGED);

	/**
	 * The relevant states for the churn test gap tree map. Unlike
	 * {@link #TEST_GAP_TREE_MAP_STATES}, it does not contain {@link #TESTED_CHURN}.
	 */
	public static final List<ETestGapState> CHURN_TEST_GAP_TREE_MAP_STATES = Arrays.asList(UNTESTED_CHANGE,
			UNTESTED_ADDITION, UNCHANGED);

	/**
	 * A list of relevant states for the execution tree map. The order is relevant.
	 */
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = Arrays.asList(EXECUTED, NOT_EXECUTED);

	/** Long description. */
	private final String longDescription;

	/** Short description. */
	private final String shortDescription;

	/** Color. */
	private final String color;

	/** Constructor. */
	ETestGapState(String shortDescription, String longDescription, String colorAsHex) {
		// The constants pass the short description first and the long one second. Swapping the
		// parameters would swap the texts shown for every state.
		this.longDescription = longDescription;
		this.shortDescription = shortDescription;
		this.color = colorAsHex;
	}

	/** Returns the long description. */
	public String getLongDescription() {
		return longDescription;
	}

	/** Returns the short description. */
	public String getShortDescription() {
		// Empty for NA.
		return shortDescription;
	}

	/** Returns the color for visualizations. */
	public String getColor() {
		// Colors are not unique. EXECUTED and TESTED_CHURN share green, and NOT_EXECUTED,
		// UNCHANGED and NA share gray, so a color cannot be mapped back to one state.
		return color;
	}
}
