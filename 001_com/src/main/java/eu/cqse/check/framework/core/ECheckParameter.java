package eu.cqse.check.framework.core;

/**
 * Information a check needs in its context, which is then prepared before the check runs.
 */
public enum ECheckParameter {

	/** The shallow entities (abstract syntax tree) of the element. */
	ABSTRACT_SYNTAX_TREE,

	/** The type resolution of the element (implies the abstract syntax tree). */
	TYPE_RESOLUTION,

	/** The Clang translation unit of the element (C/C++ only). */
	CLANG
}
