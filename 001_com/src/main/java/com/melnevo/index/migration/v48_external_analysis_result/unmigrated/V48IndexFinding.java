package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.util.Comparator;

/**
 * A finding with information about which analysis has generated it.
 */
public class V48IndexFinding extends V48DetachedFinding {
	/**
	 * A finding that also carries its type ID and when its analysis ran.
	 */
	private static final long serialVersionUID = 1L;

	/** Separator between finding type ID elements. */
	public static final String TYPE_ID_SEPARATOR = "/";

	/** Comparator for index findings to ensure a stable finding order. */
	public static final Comparator<V48IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing(V48IndexFinding::getLocationString)
			.thenComparing(V48IndexFinding::getTypeId)
			.thenComparing(V48DetachedFinding::getMessage);

	/** When the analysis that generated this finding was run. */
	private long analysisTimestamp;

	/** Id for the type, i.e. the pair of category and group. */
	private String typeId;

	/** Returns a type ID for this finding based on its category and group. */
	private String determineTypeId() {
		// Joins category and group in that order; category "A" and group "B" give "A/B".
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/** Returns the finding type ID, based on its category and group. */
	public static String makeFindingTypeId(String category, String group) {
		// A null part becomes the text "null", for example "null/B".
		return category + TYPE_ID_SEPARATOR + group;
	}

	/** Returns the analysis timestamp. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the analysis timestamp. */
	public void setAnalysisTimestamp(long timestamp) {
		analysisTimestamp = timestamp;
	}

	/** Returns the finding's type ID. */
	public String getTypeId() {
		// Returns the stored field, which may be null and may differ from determineTypeId.
		return typeId;
	}
}
