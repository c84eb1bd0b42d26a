package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EStereotype;

/** Stores information about an architecture component. */
public class ArchitectureComponentInfo {

	private static final String NAME_PROPERTY = "name";
	private static final String COMMENT_PROPERTY = "comment";
	private static final String STEREOTYPE_PROPERTY = "stereotype";
	private static final String POSITION_PROPERTY = "position";
	private static final String DIMENSION_PROPERTY = "dimension";
	private static final String SUBCOMPONENTS_PROPERTY = "subComponents";

	@JsonProperty(NAME_PROPERTY)
	private final String name;
	@JsonProperty(COMMENT_PROPERTY)
	private final String comment;
	@JsonProperty(STEREOTYPE_PROPERTY)
	private final EStereotype stereotype;
	/**
	 * Code mappings are not a creator parameter; Jackson fills this list through the field, and it
	 * starts empty when the JSON omits it.
	 */
	@JsonProperty("codeMappings")
	private final List<String[]> codeMappings = new ArrayList<>();
	@JsonProperty(POSITION_PROPERTY)
	private final Point position;
	@JsonProperty(DIMENSION_PROPERTY)
	private final Dimension dimension;
	@JsonProperty(SUBCOMPONENTS_PROPERTY)
	private final List<ArchitectureComponentInfo> subComponents;

	/** Constructor. */
	@JsonCreator
	public ArchitectureComponentInfo(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(COMMENT_PROPERTY) String comment, @JsonProperty(STEREOTYPE_PROPERTY) EStereotype stereotype,
			@JsonProperty(POSITION_PROPERTY) Point position, @JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
			@JsonProperty(SUBCOMPONENTS_PROPERTY) List<ArchitectureComponentInfo> subComponents) {
		// The subcomponent list is stored as given and may be null if the JSON lacks the property.
		this.name = name;
		this.comment = comment;
		this.stereotype = stereotype;
		this.position = position;
		this.dimension = dimension;
		this.subComponents = subComponents;
	}

	/** Returns the position in the architecture editor */
	public Point getPosition() {
		return position;
	}

	/** Returns the name of the component */
	public String getName() {
		return name;
	}

	/** Returns the component's description */
	public String getComment() {
		return comment;
	}

	/** Returns the stereotype of the component */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the code mappings of the component, each as mapping type and regular expression. */
	public List<String[]> getCodeMappings() {
		return codeMappings;
	}

	/** Returns the dimension of the component */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns all subcomponents */
	public List<ArchitectureComponentInfo> getSubComponents() {
		return subComponents;
	}
}
