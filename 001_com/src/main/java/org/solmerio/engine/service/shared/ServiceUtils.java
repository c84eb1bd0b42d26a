package org.solmerio.engine.service.shared;

import java.util.Optional;

/** Helpers shared by services. */
public class ServiceUtils {

	/**
	 * Checks an identifier given by a user (e.g. a metric id or a group name) and returns an error
	 * message naming it by the given label if it is empty, has leading or trailing white space or
	 * contains control characters (such as line breaks). Returns an empty optional for a valid
	 * identifier.
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifier, String label) {
		// Null is reported the same way as the empty string.
		if (identifier == null || identifier.isEmpty()) {
			return Optional.of(label + " must not be empty");
		}
		// strip() removes Unicode white space at both ends, so " a" and "a\t" both fail here.
		if (!identifier.equals(identifier.strip())) {
			return Optional.of(label + " '" + identifier + "' must not start or end with white space");
		}
		if (identifier.chars().anyMatch(Character::isISOControl)) {
			// Control characters are shown as '?' so the message itself carries no line breaks.
			return Optional.of(label + " '" + identifier.replaceAll("\\p{Cntrl}", "?")
					+ "' must not contain control characters");
		}
		return Optional.empty();
	}
}
