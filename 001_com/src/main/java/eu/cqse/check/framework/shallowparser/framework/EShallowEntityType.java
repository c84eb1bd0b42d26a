package eu.cqse.check.framework.shallowparser.framework;

/**
 * The coarse kinds of entities found by the shallow parsers.
 */
public enum EShallowEntityType {

	/** Modules, namespaces and packages. */
	MODULE,

	/** Types such as classes, interfaces, structs and enums. */
	TYPE,

	/** Methods, functions, lambdas and procedures. */
	METHOD,

	/** Attributes, fields, properties and global variables. */
	ATTRIBUTE,

	/** Statements inside of methods. */
	STATEMENT,

	/** Meta information such as imports, annotations, labels and preprocessor directives. */
	META
}
