package org.solmerio.engine.index.resource.utils;

/** The type of the resource at a uniform path. */
public enum EResourceType {

	/** A container (directory) of other resources. */
	CONTAINER,

	/** An element (file). */
	ELEMENT
}
