package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The location of a finding that covers a whole element (file). Subclasses narrow the location
 * down to a text region or a named part of the element.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ElementLocation.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = ElementLocation.class, name = "ElementLocation"),
		@JsonSubTypes.Type(value = TextRegionLocation.class, name = "TextRegionLocation"),
		@JsonSubTypes.Type(value = QualifiedNameLocation.class, name = "QualifiedNameLocation") })
public class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** JSON property of the {@link #location}. */
	protected static final String LOCATION_PROPERTY = "location";

	/** JSON property of the {@link #uniformPath}. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/**
	 * The location as it was reported, e.g. the path of the file in the analysed system (may
	 * differ from the uniform path).
	 */
	@JsonProperty(LOCATION_PROPERTY)
	private final String location;

	/** The uniform path of the element. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Constructor for a location whose reported location is the uniform path. */
	public ElementLocation(String uniformPath) {
		// The reported location and the uniform path are the same string.
		this(uniformPath, uniformPath);
	}

	/** Constructor. */
	@JsonCreator
	public ElementLocation(@JsonProperty(LOCATION_PROPERTY) String location,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** @see #location */
	public String getLocation() {
		return location;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns a readable representation of this location (the uniform path). */
	public String toLocationString() {
		// Subclasses may give more detail here, and toString follows them.
		return uniformPath;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Comparing classes means an ElementLocation never equals a subclass instance with the
		// same paths, which keeps equals symmetric. Subclasses that add fields must include them
		// in their own equals.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		ElementLocation otherLocation = (ElementLocation) other;
		return Objects.equals(location, otherLocation.location) && Objects.equals(uniformPath, otherLocation.uniformPath);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, as the hashCode contract requires.
		return Objects.hash(location, uniformPath);
	}

	@Override
	public String toString() {
		return toLocationString();
	}
}
