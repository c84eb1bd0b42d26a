package org.solmerio.lib.commons.assessment;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rating stored in the content of a file as a tag "@rating COLOR" (e.g. "// @rating GREEN"), where COLOR
 * is the name of an {@link ETrafficLightColor}, in any case.
 */
public class Rating {

	/** Finds the rating tag in a file's content. */
	private static final Pattern RATING_PATTERN = Pattern.compile("@rating\\s+([A-Za-z]+)");

	/** The stored color name as found in the content, or null if the content has no valid rating. */
	private final String storedRating;

	/** The parsed rating, or null if the content has no valid rating. */
	private final ETrafficLightColor rating;

	/** Constructor reading the rating from the given file content. */
	public Rating(String content) {
		String foundRating = null;
		ETrafficLightColor foundColor = null;
		// The content must not be null; the matcher rejects it.
		Matcher matcher = RATING_PATTERN.matcher(content);
		// The first tag naming a color wins. Tags with other words are skipped, and later tags are
		// not read.
		while (matcher.find() && foundColor == null) {
			String candidate = matcher.group(1);
			try {
				// Upper-casing with Locale.ROOT matches "green" to GREEN regardless of the default
				// locale.
				foundColor = ETrafficLightColor.valueOf(candidate.toUpperCase(Locale.ROOT));
				// The stored rating keeps the spelling found in the content, e.g. "green".
				foundRating = candidate;
			} catch (IllegalArgumentException e) {
				// not a color name, look for a later tag
			}
		}
		this.storedRating = foundRating;
		this.rating = foundColor;
	}

	/** Returns the rating as written in the content, or null if the content holds none. */
	public String getStoredRating() {
		return storedRating;
	}

	/** Returns the stored rating, or null if the content holds none. */
	public ETrafficLightColor getRating() {
		return rating;
	}
}
