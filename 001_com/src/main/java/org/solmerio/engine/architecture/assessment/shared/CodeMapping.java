package org.solmerio.engine.architecture.assessment.shared;

import java.util.regex.Pattern;

import org.solmerio.engine.architecture.format.ECodeMappingType;

/** Maps types (or files) to an architecture component by a regular expression on their names. */
public class CodeMapping {

	/** Whether matching types are included or excluded. */
	private final ECodeMappingType type;

	/** The regular expression. */
	private final String regex;

	/** The compiled regular expression. */
	private final Pattern pattern;

	/** Constructor. */
	public CodeMapping(ECodeMappingType type, String regex) {
		this.type = type;
		this.regex = regex;
		// The pattern is compiled once, so an invalid regex throws PatternSyntaxException at
		// construction rather than on the first match.
		this.pattern = Pattern.compile(regex);
	}

	/** @see #type */
	public ECodeMappingType getType() {
		return type;
	}

	/** @see #regex */
	public String getRegex() {
		return regex;
	}

	/** Returns whether the regular expression matches the whole name. */
	public boolean matches(String name) {
		// The whole name must match, not a substring: "Foo" does not match "a.Foo".
		return pattern.matcher(name).matches();
	}
}
