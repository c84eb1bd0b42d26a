package org.solmerio.engine.sourcecode.coverage.volume;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Knows the subtypes of statements that branch on a condition (ifs and loops with a condition). */
public class ConditionalStatementSubtypes {

	/** The languages whose conditional statements are known (and whose conditions can be parsed). */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(
			EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.ADA));

	/** The (lower-case) subtypes of statements with a condition. */
	private static final Set<String> CONDITIONAL_SUBTYPES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList("if", "else if", "elsif", "while", "do", "for")));

	/** Returns whether conditional statements of the language are known. */
	public static boolean supportsLanguage(ELanguage language) {
		// Only these five languages count as supported, and any other language, including null,
		// gives false.
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Returns whether the entity is a statement that branches on a condition. */
	public static boolean isConditionalStatement(ShallowEntity entity) {
		// The type check comes first, so a statement-like subtype on any other entity type never
		// counts, and the null check guards toLowerCase. Lower-casing with the ENGLISH locale lets
		// "IF" or "Else If" match under any default locale.
		return entity.getType() == EShallowEntityType.STATEMENT && entity.getSubtype() != null
				&& CONDITIONAL_SUBTYPES.contains(entity.getSubtype().toLowerCase(Locale.ENGLISH));
	}
}
