package org.solmerio.engine.index.shared;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A finding with information about which analysis has generated it: its type ID (category and group) and
 * when the analysis ran. Findings of the index's own (real-time) analyses have an analysis timestamp of
 * {@value #REAL_TIME_ANALYSIS_TIMESTAMP}; findings of external analyses carry the time of their upload.
 */
public class IndexFinding extends DetachedFinding {

	private static final long serialVersionUID = 1L;

	/** Separator between finding type ID elements. */
	public static final String TYPE_ID_SEPARATOR = "/";

	/** Analysis timestamp of findings created by real-time analyses. */
	public static final long REAL_TIME_ANALYSIS_TIMESTAMP = 0;

	/** Comparator for index findings to ensure a stable finding order. */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing(IndexFinding::getLocationString).thenComparing(IndexFinding::getTypeId)
			.thenComparing(DetachedFinding::getMessage);

	/** When the analysis that generated this finding was run. */
	@JsonProperty("analysisTimestamp")
	private long analysisTimestamp;

	/** Id for the type, i.e. the pair of category and group. */
	@JsonProperty("typeId")
	private String typeId;

	/** Constructor for a finding of a real-time analysis. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
		// Any non-positive timestamp counts as real-time in isRealTime(), so a negative value
		// would also be treated as a real-time finding.
		this.analysisTimestamp = REAL_TIME_ANALYSIS_TIMESTAMP;
		// The type ID puts the category first and the group second, e.g. category "a" and group
		// "b" give "a/b".
		this.typeId = makeFindingTypeId(categoryName, groupName);
	}

	/** Creates an index finding from a detached finding with the given analysis timestamp. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		// The type ID is derived from the finding's category and group; only the three-argument
		// constructor accepts a type ID as given.
		this(finding, analysisTimestamp, makeFindingTypeId(finding.getCategoryName(), finding.getGroupName()));
	}

	/** Creates an index finding from a detached finding with analysis timestamp and type ID. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp, String typeId) {
		// The type ID is stored unchecked here, so it need not match the category and group of the
		// finding.
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		this.typeId = typeId;
	}

	/** Copy constructor. */
	public IndexFinding(IndexFinding other) {
		// Keeps the other finding's stored timestamp and type ID rather than deriving them again.
		this(other, other.analysisTimestamp, other.typeId);
	}

	/** Creates an index finding of a real-time analysis from the given detached finding. */
	public static IndexFinding asRealtimeFinding(DetachedFinding finding) {
		return new IndexFinding(finding, REAL_TIME_ANALYSIS_TIMESTAMP);
	}

	/** Returns the finding type ID for category and group. */
	public static String makeFindingTypeId(String category, String group) {
		return category + TYPE_ID_SEPARATOR + group;
	}

	/** Returns the analysis timestamp. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the analysis timestamp. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns whether the finding comes from a real-time analysis (no positive analysis timestamp). */
	public boolean isRealTime() {
		return analysisTimestamp <= REAL_TIME_ANALYSIS_TIMESTAMP;
	}

	/** Returns the finding's type ID. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the group name qualified with the category name (category and group separated by a slash). */
	public String getQualifiedGroupName() {
		// This has the same format as makeFindingTypeId, but it is built from the current names,
		// while getTypeId() returns the stored value.
		return getCategoryName() + TYPE_ID_SEPARATOR + getGroupName();
	}

	/** Adds the given sibling locations. */
	public void addSiblingLocations(Collection<? extends ElementLocation> locations) {
		getSiblingLocations().addAll(locations);
	}

	/** Replaces all properties by the given ones. */
	public void setProperties(Map<String, Object> properties) {
		// Copying first means that passing getProperties() itself, or a view of it, is not emptied
		// by clear() before putAll.
		Map<String, Object> newProperties = new HashMap<>(properties);
		getProperties().clear();
		getProperties().putAll(newProperties);
	}

	/** Removes all sibling locations that match the given predicate. */
	public void removeMatchingSiblingLocations(Predicate<ElementLocation> predicate) {
		getSiblingLocations().removeIf(predicate);
	}
}
