package org.solmerio.engine.commons.architecture;

/** Stereotypes of architecture components, which change the rules for dependencies to them. */
public enum EStereotype {

	/** No stereotype: dependencies need a policy. */
	NONE,

	/** Any component may depend on the component. */
	PUBLIC,

	/** The components within the same parent component may depend on the component. */
	COMPONENT_PUBLIC
}
