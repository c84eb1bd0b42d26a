package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Categories of findings for which count metrics are stored: all findings and those rated red or
 * yellow. Each category has its own metric partitions.
 */
public enum EMetricCategory {

	/** All findings. */
	ALL(null, ""),

	/** Findings rated red. */
	RED(ETrafficLightColor.RED, "-red"),

	/** Findings rated yellow. */
	YELLOW(ETrafficLightColor.YELLOW, "-yellow");

	/** The IDs of the metric partitions of all categories. */
	public static final String[] ALL_IDS = collectAllIds();

	/** The rating of the findings of the category; {@code null} for all findings. */
	private final ETrafficLightColor trafficLightColor;

	/** The suffix of the metric partitions of the category. */
	private final String suffix;

	/** Constructor. */
	EMetricCategory(ETrafficLightColor trafficLightColor, String suffix) {
		this.trafficLightColor = trafficLightColor;
		this.suffix = suffix;
	}

	/** @see #trafficLightColor */
	public ETrafficLightColor getTrafficLightColor() {
		return trafficLightColor;
	}

	/** Returns the ID of the partition of the number of findings. */
	public String getFindingsCountId() {
		// ALL has an empty suffix, giving "findings-count". RED gives "findings-count-red".
		return "findings-count" + suffix;
	}

	/** Returns the ID of the partition of the numbers of findings per category. */
	public String getFindingsSummaryId() {
		return "findings-summary" + suffix;
	}

	/** Returns the ID of the partition of the number of tolerated findings. */
	public String getToleratedBlacklistCountId() {
		return "tolerated-findings-count" + suffix;
	}

	/** Returns the ID of the partition of the number of false-positive findings. */
	public String getFalsePositiveBlacklistCountId() {
		return "false-positive-findings-count" + suffix;
	}

	/** Returns the ID of the partition of the number of all blacklisted findings. */
	public String getCompleteBlacklistCountId() {
		return "blacklisted-findings-count" + suffix;
	}

	/** Collects the partition IDs of all categories. */
	private static String[] collectAllIds() {
		// This runs during static initialization after the constants exist, so values() already
		// holds all three.
		EMetricCategory[] categories = values();
		// Each category gets five IDs in its own slots. Three categories give 15 IDs; for example,
		// YELLOW (i = 2) fills ids[10] to ids[14]. A new ID getter needs the factor 5 and a new
		// slot.
		String[] ids = new String[categories.length * 5];
		for (int i = 0; i < categories.length; i++) {
			ids[5 * i] = categories[i].getFindingsCountId();
			ids[5 * i + 1] = categories[i].getFindingsSummaryId();
			ids[5 * i + 2] = categories[i].getToleratedBlacklistCountId();
			ids[5 * i + 3] = categories[i].getFalsePositiveBlacklistCountId();
			ids[5 * i + 4] = categories[i].getCompleteBlacklistCountId();
		}
		return ids;
	}
}
