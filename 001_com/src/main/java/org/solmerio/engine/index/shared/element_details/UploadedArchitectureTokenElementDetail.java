package org.solmerio.engine.index.shared.element_details;

/** Marks a token element whose content is an architecture uploaded from outside. */
public class UploadedArchitectureTokenElementDetail implements IElementDetail {

	/**
	 * Has no state; only the presence of this detail type matters.
	 */
	private static final long serialVersionUID = 1L;
}
