package org.solmerio.engine.index.resource;

/** Additional types of elements that are not apparent from their content. */
public enum EExtendedResourceType {

	/** A Simulink model. */
	SIMULINK_MODEL,

	/** An element that belongs to the test code. */
	TEST_CODE
}
