package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A finding that is not attached to a findings report, i.e. it carries everything needed to
 * describe it: group and category, message, location, assessment, additional locations and
 * properties.
 */
public class DetachedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The <em>group</em> this finding belongs to (the analysis that created it). */
	@JsonProperty("groupName")
	private final String groupName;

	/** The <em>category</em> this finding belongs to. */
	@JsonProperty("categoryName")
	private final String categoryName;

	/** Primary location of this finding. */
	@JsonProperty("location")
	private ElementLocation location;

	/** Message describing the finding. */
	@JsonProperty("message")
	private String message;

	/** The assessment of the finding (may be {@code null}). */
	@JsonProperty("assessment")
	private ETrafficLightColor assessment;

	/** Other locations that show the same problem (e.g. the other instances of a clone). */
	@JsonProperty("siblingLocations")
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** Additional locations that are relevant for the finding. */
	@JsonProperty("secondaryLocations")
	private final List<ElementLocation> secondaryLocations = new ArrayList<>();

	/** Additional properties of the finding. */
	@JsonProperty("properties")
	private final Map<String, Object> properties = new HashMap<>();

	/** The statements leading to the finding (empty if the finding involves no statements). */
	@JsonProperty("statementPath")
	private List<StatementPathElement> statementPath = new ArrayList<>();

	/** Constructor. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		// The assessment is left null.
		this(groupName, categoryName, message, location, null);
	}

	/** Constructor. */
	@JsonCreator
	public DetachedFinding(@JsonProperty("groupName") String groupName,
			@JsonProperty("categoryName") String categoryName, @JsonProperty("message") String message,
			@JsonProperty("location") ElementLocation location,
			@JsonProperty("assessment") ETrafficLightColor assessment) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
	}

	/** Constructor with additional properties (which are copied). */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			ETrafficLightColor assessment, Map<String, Object> properties) {
		this(groupName, categoryName, message, location, assessment);
		// A null map throws here. Only the entries are copied, so later changes to the caller's
		// map have no effect, but the values themselves are shared.
		this.properties.putAll(properties);
	}

	/** Copy constructor. The locations are shared, the lists and properties are copied. */
	public DetachedFinding(DetachedFinding other) {
		// A shallow copy: the location objects and property values are shared with the other
		// finding.
		this(other.groupName, other.categoryName, other.message, other.location, other.assessment);
		siblingLocations.addAll(other.siblingLocations);
		secondaryLocations.addAll(other.secondaryLocations);
		properties.putAll(other.properties);
		statementPath.addAll(other.statementPath);
	}

	/** @see #groupName */
	public String getGroupName() {
		return groupName;
	}

	/** @see #categoryName */
	public String getCategoryName() {
		return categoryName;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #message */
	public void setMessage(String message) {
		this.message = message;
	}

	/** @see #location */
	public ElementLocation getLocation() {
		return location;
	}

	/** @see #location */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the readable form of the primary location. */
	public String getLocationString() {
		// Throws if no location is set.
		return location.toLocationString();
	}

	/** @see #assessment */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** @see #assessment */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** @see #siblingLocations */
	public List<ElementLocation> getSiblingLocations() {
		// The live list: changes by callers change this finding.
		return siblingLocations;
	}

	/** Adds a sibling location. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Adds the primary locations of all given findings except this one as sibling locations. */
	public void addSiblingFindings(Collection<? extends DetachedFinding> siblingFindings) {
		for (DetachedFinding sibling : siblingFindings) {
			// Identity comparison. A distinct but equal finding is still added, and duplicate
			// locations are not filtered out.
			if (sibling != this) {
				addSiblingLocation(sibling.getLocation());
			}
		}
	}

	/** @see #secondaryLocations */
	public List<ElementLocation> getSecondaryLocations() {
		return secondaryLocations;
	}

	/** Adds a secondary location. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** Adds the given secondary locations. */
	public void addSecondaryLocations(Collection<? extends ElementLocation> locations) {
		secondaryLocations.addAll(locations);
	}

	/** @see #properties */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Sets a property; a {@code null} value removes it. */
	public void setProperty(String key, Object value) {
		// The map never holds null values, so a null value removes the key instead.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	/** @see #statementPath */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** @see #statementPath */
	public void setStatementPath(List<StatementPathElement> statementPath) {
		// The given list is stored, not copied. Null becomes an empty list, so the path is empty
		// rather than null.
		if (statementPath == null) {
			statementPath = new ArrayList<>();
		}
		this.statementPath = statementPath;
	}

	@Override
	public String toString() {
		// Throws if the location is null, through getLocationString.
		return groupName + "/" + categoryName + " @ " + getLocationString() + ": " + message;
	}
}
