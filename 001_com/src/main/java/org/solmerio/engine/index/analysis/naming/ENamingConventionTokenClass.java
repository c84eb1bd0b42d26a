package org.solmerio.engine.index.analysis.naming;

/** The kinds of named program elements that naming conventions apply to. */
public enum ENamingConventionTokenClass {

	/** Modules (packages, namespaces). */
	MODULES("modules", "Module"),

	/** Types (classes, interfaces, ...). */
	TYPES("types", "Type"),

	/** Methods and functions. */
	METHODS("methods", "Method"),

	/** Parameters of methods. */
	METHOD_PARAMETERS("parameters", "Parameter"),

	/** Attributes (fields) of types. */
	ATTRIBUTES("attributes", "Attribute"),

	/** Variables outside of types and methods. */
	GLOBAL_VARIABLES("global-variables", "Global variable"),

	/** Variables within methods. */
	LOCAL_VARIABLES("local-variables", "Local variable"),

	/** Constants. */
	CONSTANTS("constants", "Constant");

	/** The name of the entity in configurations. */
	private final String entityName;

	/** The readable name of one element. */
	private final String readableName;

	/**
	 * Each constant has a distinct lower-case, hyphenated entity name and a singular readable
	 * name.
	 */
	ENamingConventionTokenClass(String entityName, String readableName) {
		this.entityName = entityName;
		this.readableName = readableName;
	}

	/** Returns the name of the entity in configurations (e.g. "local-variables"). */
	public String getEntityName() {
		return entityName;
	}

	/** Returns the readable name of one element (e.g. "Local variable"). */
	public String getReadableName() {
		return readableName;
	}
}
