package org.solmerio.engine.architecture.format;

import java.util.Locale;

/** The attributes of the XML format of architectures. */
public enum EArchitectureIOAttribute {

	/** The namespace. */
	XMLNS,

	/** The default policy for dependencies without explicit policy. */
	POLICY,

	/** Whether the architecture maps files rather than types. */
	FILE_BASED,

	/** Which findings are created. */
	FINDING_CREATION,

	/** Regular expression of the types (or files) in the scope of the architecture. */
	SCOPE_INCLUDE,

	/** Regular expression of the types (or files) excluded from the scope. */
	SCOPE_EXCLUDE,

	/** Who created the architecture. */
	CREATED_BY,

	/** When the architecture was created. */
	CREATION_DATE,

	/** Who modified the architecture last. */
	LAST_MODIFIED_BY,

	/** When the architecture was modified last. */
	MODIFICATION_DATE,

	/** The name of a component. */
	NAME,

	/** The dimension ("width,height") of a component. */
	DIM,

	/** The position ("x,y") of a component. */
	POS,

	/** The stereotype of a component. */
	STEREOTYPE,

	/** The type of a code mapping. */
	TYPE,

	/** The regular expression of a code mapping. */
	REGEX,

	/** The source component of a policy. */
	FROM,

	/** The target component of a policy. */
	TO,

	/** The points ("x,y,x,y,...") of the edge of a policy. */
	POINTS,

	/** The source type of a tolerated dependency. */
	SOURCE,

	/** The target type of a tolerated dependency. */
	TARGET;

	/** Returns the name of the attribute in XML (lower case, words separated by '-'). */
	public String getXmlName() {
		// SCOPE_INCLUDE becomes "scope-include". Locale.ENGLISH keeps the result independent of
		// the default locale. The reader looks attributes up by this name, so renaming a constant
		// changes the file format.
		return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}
}
