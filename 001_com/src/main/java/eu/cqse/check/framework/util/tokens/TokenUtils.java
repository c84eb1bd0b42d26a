package eu.cqse.check.framework.util.tokens;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * Utility constants for tokens.
 */
public class TokenUtils {

	/**
	 * Token types whose text is compared case sensitively even in case insensitive languages (the
	 * contents of literals).
	 */
	public static final Set<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL, ETokenType.STRING_TEMPLATE_LITERAL));
}
