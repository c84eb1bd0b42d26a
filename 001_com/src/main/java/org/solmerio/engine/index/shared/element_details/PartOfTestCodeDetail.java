package org.solmerio.engine.index.shared.element_details;

/** Marks an element as part of the test code. */
public class PartOfTestCodeDetail implements IElementDetail {

	/**
	 * Has no fields; the type alone carries the marker.
	 */
	private static final long serialVersionUID = 1L;
}
