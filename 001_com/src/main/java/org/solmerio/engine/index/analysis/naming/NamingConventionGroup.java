package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** The elements of one kind in one language that a naming convention rule applies to. */
public class NamingConventionGroup {

	/** The language. */
	public final ELanguage language;

	/** The kind of elements. */
	public final ENamingConventionTokenClass tokenClass;

	/**
	 * Instances are created only through create.
	 */
	private NamingConventionGroup(ELanguage language, ENamingConventionTokenClass tokenClass) {
		this.language = language;
		this.tokenClass = tokenClass;
	}

	/** Creates the group. */
	public static NamingConventionGroup create(ELanguage language, ENamingConventionTokenClass tokenClass) {
		return new NamingConventionGroup(language, tokenClass);
	}

	/** Returns the name of the entity of the kind of elements in configurations (e.g. "methods"). */
	public static String getEntityNameForTokenClass(ENamingConventionTokenClass tokenClass) {
		return tokenClass.getEntityName();
	}

	/** Returns the readable plural of the kind of elements, e.g. "Local variables". */
	public String getUiStringPlural() {
		// The plural is formed by appending "s", e.g. "Local variable" becomes "Local variables",
		// so readable names need a regular plural.
		return tokenClass.getReadableName() + "s";
	}
}
