package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Collections;
import java.util.List;

/** XML mapping for the <code>error</code> elements of cppcheck result files. */
@XStreamAlias("error")
public class CppcheckError implements Comparable<CppcheckError> {

	@XStreamAsAttribute
	private String id;

	@XStreamAsAttribute
	private ECppcheckSeverity severity;

	@XStreamAlias("msg")
	@XStreamAsAttribute
	private String message;

	@XStreamAlias("verbose")
	@XStreamAsAttribute
	private String verboseMessage;

	@XStreamAlias("inconclusive")
	@XStreamAsAttribute
	private boolean inconclusive;

	/**
	 * Each location child element is collected straight into this list, without a wrapping
	 * element; its order is kept, so the first entry is the primary location.
	 */
	@XStreamImplicit(itemFieldName = "location")
	private List<CppcheckLocation> locations;

	/** Returns the ID of the test of the finding. */
	public String getId() {
		return id;
	}

	/** Sets the id of the finding. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the severity of the finding. */
	public ECppcheckSeverity getSeverity() {
		return severity;
	}

	/** Sets the severity of the finding. */
	public void setSeverity(ECppcheckSeverity severity) {
		this.severity = severity;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}

	/** Sets the message of the finding. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the verbose message of the finding, if any. */
	public String getVerboseMessage() {
		return verboseMessage;
	}

	/** Sets the verbose message of the finding. */
	public void setVerboseMessage(String verboseMessage) {
		this.verboseMessage = verboseMessage;
	}

	/**
	 * Returns whether the finding is marked as inconclusive, i.e. that there may be false advice.
	 */
	public boolean isInconclusive() {
		return inconclusive;
	}

	/** Sets whether the finding is inconclusive. */
	public void setInconclusive(boolean inconclusive) {
		this.inconclusive = inconclusive;
	}

	/** Returns the locations referred to by the finding. */
	public List<CppcheckLocation> getLocations() {
		return locations;
	}

	/** Sets the locations referred to by the finding. */
	public void setLocations(List<CppcheckLocation> locations) {
		this.locations = locations;
	}

	/**
	 * Returns the primary location of the finding, the finding is located at the location. If the finding is not tied
	 * to a location, null is returned.
	 */
	public CppcheckLocation getPrimaryLocation() {
		// Null when there are no location elements or the list is empty.
		if (locations == null || locations.size() <= 0) {
			return null;
		}
		return locations.get(0);
	}

	/**
	 * Returns the remaining locations of a finding, referenced behind the primary location. If no secondary location
	 * exists an empty list is returned.
	 */
	public List<CppcheckLocation> getSecondaryLocations() {
		if (locations == null || locations.size() <= 1) {
			return Collections.emptyList();
		}
		// The sublist is a view, so changes to it also change the locations list.
		return locations.subList(1, locations.size());
	}

	/**
	 * Compares this to another error. Orders lexicographically by the following tuples: {@link #getSeverity()},
	 * {@link #getId()}.
	 */
	@Override
	public int compareTo(CppcheckError other) {
		// Equal severities fall back to comparing IDs; both must be non-null, or a
		// NullPointerException is thrown.
		if (this.severity == other.severity) {
			return this.id.compareTo(other.id);
		}
		// Orders by enum declaration order, so ERROR sorts first and UNKNOWN last.
		return this.severity.compareTo(other.severity);
	}

}
