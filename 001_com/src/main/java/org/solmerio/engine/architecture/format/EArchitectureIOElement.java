package org.solmerio.engine.architecture.format;

import java.util.Locale;

/** The elements of the XML format of architectures. */
public enum EArchitectureIOElement {

	/** The root element. */
	SOLMERIO_ARCHITECTURE,

	/** A component. */
	COMPONENT,

	/** A code mapping of a component. */
	CODE_MAPPING,

	/** The description of a component. */
	COMMENT,

	/** A policy that allows dependencies. */
	ALLOW,

	/** A policy that denies dependencies. */
	DENY,

	/** A policy that tolerates the listed dependencies. */
	TOLERATE,

	/** A tolerated dependency of a policy. */
	DEPENDENCY;

	/** Returns the name of the element in XML (lower case, words separated by '-'). */
	public String getXmlName() {
		// SOLMERIO_ARCHITECTURE becomes "solmerio-architecture". Renaming a constant changes the
		// file format.
		return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}

	/** Returns the element with the given XML name or {@code null}. */
	public static EArchitectureIOElement fromXmlName(String xmlName) {
		// Unknown tag names give null, and the reader skips those elements.
		for (EArchitectureIOElement element : values()) {
			if (element.getXmlName().equals(xmlName)) {
				return element;
			}
		}
		return null;
	}
}
