package org.solmerio.engine.abap.codeinspector;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Types of Code Inspector tests, recognized by the name of the test (the TEST field of results,
 * the name of the test class).
 */
public enum ECodeInspectorTestType {

	/** The extended program check (SLIN), whose line numbers may be wrong if it fails. */
	EXTENDED_CHECK("SLIN", "Extended program check", Pattern.compile(".*(EXTENDED_CHECK|SLIN).*")),

	/** Any other test. */
	UNKNOWN(null, "Code Inspector", null);

	/** The short id of the test used in rule ids, null if the test name is used. */
	private final String ruleIdPrefix;

	/** Readable name of the test. */
	private final String description;

	/** Pattern for the (upper-case) names of the tests of this type, null for {@link #UNKNOWN}. */
	private final Pattern testNamePattern;

	ECodeInspectorTestType(String ruleIdPrefix, String description, Pattern testNamePattern) {
		this.ruleIdPrefix = ruleIdPrefix;
		this.description = description;
		this.testNamePattern = testNamePattern;
	}

	/** Returns the type of the test with the given name, {@link #UNKNOWN} if none matches. */
	public static ECodeInspectorTestType valueOfOrUnkown(String testName) {
		if (testName == null) {
			return UNKNOWN;
		}
		// The patterns are written for upper-case names; Locale.ROOT keeps the upper-casing
		// independent of the default locale.
		String normalizedName = testName.trim().toUpperCase(Locale.ROOT);
		for (ECodeInspectorTestType type : values()) {
			// The first match in declaration order wins; UNKNOWN has no pattern, so it is only
			// returned as the fallback.
			if (type.testNamePattern != null && type.testNamePattern.matcher(normalizedName).matches()) {
				return type;
			}
		}
		return UNKNOWN;
	}

	/** Returns whether this is the extended program check. */
	public boolean isExtendedCheck() {
		return this == EXTENDED_CHECK;
	}

	/** Returns the short id of the test used in rule ids, null if the test name is used. */
	public String getRuleIdPrefix() {
		return ruleIdPrefix;
	}

	/** Returns the readable name of the test. */
	public String getDescription() {
		return description;
	}
}
