package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location of a finding in a named part of an element, e.g. a block of a model, given by
 * its qualified name.
 */
public class QualifiedNameLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The qualified name of the part within the element. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty("qualifiedName") String qualifiedName,
			@JsonProperty(LOCATION_PROPERTY) String location, @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** @see #qualifiedName */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Returns the uniform path with the qualified name, e.g. "model.mdl:sub/block". */
	@Override
	public String toLocationString() {
		// A null qualified name appears as the text "null", e.g. "model.mdl:null".
		return getUniformPath() + ":" + qualifiedName;
	}

	@Override
	public boolean equals(Object other) {
		// This line only runs when super.equals is true, so the cast depends on that check turning
		// away objects of other classes.
		return super.equals(other) && Objects.equals(qualifiedName, ((QualifiedNameLocation) other).qualifiedName);
	}

	@Override
	public int hashCode() {
		// The hash includes the superclass hash so that objects equal under equals get equal
		// hashes.
		return Objects.hash(super.hashCode(), qualifiedName);
	}
}
