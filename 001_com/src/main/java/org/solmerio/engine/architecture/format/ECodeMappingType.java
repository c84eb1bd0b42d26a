package org.solmerio.engine.architecture.format;

/** Kinds of code mappings of architecture components. */
public enum ECodeMappingType {

	/** Types matching the mapping belong to the component. */
	INCLUDE,

	/** Types matching the mapping do not belong to the component, even if they match an include. */
	EXCLUDE
}
