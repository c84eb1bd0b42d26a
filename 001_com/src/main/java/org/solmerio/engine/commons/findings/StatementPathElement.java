package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One statement on the path that leads to a finding (e.g. from a taint source to a sink). The
 * predecessors are given as indices into the finding's statement path.
 */
public class StatementPathElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Indices of the path elements that precede this one. */
	@JsonProperty("predecessorPathElements")
	private final Set<Integer> predecessorPathElements;

	/** The location of the statement. */
	@JsonProperty("location")
	private ElementLocation location;

	/** Describes what happens at the statement. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	@JsonCreator
	public StatementPathElement(@JsonProperty("predecessorPathElements") Set<Integer> predecessorPathElements,
			@JsonProperty("location") ElementLocation location, @JsonProperty("description") String description) {
		// Copied into a set owned by this element. Null gives no predecessors.
		this.predecessorPathElements = new HashSet<>();
		if (predecessorPathElements != null) {
			// The indices are not checked against the length of the finding's statement path.
			this.predecessorPathElements.addAll(predecessorPathElements);
		}
		this.location = location;
		this.description = description;
	}

	/** @see #predecessorPathElements */
	public Set<Integer> getPredecessorPathElements() {
		// The live set: changes by callers change this element.
		return predecessorPathElements;
	}

	/** Adds the index of a preceding path element. */
	public void addPredecessorPathElement(int index) {
		// Adding an index a second time has no effect.
		predecessorPathElements.add(index);
	}

	/** @see #location */
	public ElementLocation getLocation() {
		return location;
	}

	/** @see #location */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}
}
