package org.solmerio.engine.text.identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Breaks compound identifiers into their parts, e.g. "IncludeStyle" into "Include" and "Style",
 * "max_line_length" into "max", "line" and "length", and "parseXMLFile2" into "parse", "XML",
 * "File" and "2".
 */
public class CompoundBreaker {

	/**
	 * Breaks the compound at underscores, hyphens, dots, white space, changes from lower to upper
	 * case, the end of upper-case runs ("XMLFile") and between letters and digits.
	 *
	 * @param toLowerCase
	 *            whether the parts are returned in lower case
	 */
	public static List<String> breakCompound(String compound, boolean toLowerCase) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < compound.length(); i++) {
			char c = compound.charAt(i);
			// Separators end the current part and are dropped. Runs like "a__b" give no empty
			// parts because addPart skips empty ones.
			if (!Character.isLetterOrDigit(c)) {
				addPart(parts, current, toLowerCase);
				continue;
			}
			// A nonempty current means i > 0, so startsNewPart can safely read the previous
			// character.
			if (current.length() > 0 && startsNewPart(compound, i)) {
				addPart(parts, current, toLowerCase);
			}
			current.append(c);
		}
		addPart(parts, current, toLowerCase);
		return parts;
	}

	/** Returns whether the character at the index starts a new part (given the previous one is part of a word). */
	private static boolean startsNewPart(String compound, int index) {
		char previous = compound.charAt(index - 1);
		char current = compound.charAt(index);
		if (!Character.isLetterOrDigit(previous)) {
			return false;
		}
		// A change between digit and non-digit splits: "File2" gives "File" and "2", and "2nd"
		// gives "2" and "nd".
		if (Character.isDigit(previous) != Character.isDigit(current)) {
			return true;
		}
		if (Character.isLowerCase(previous) && Character.isUpperCase(current)) {
			return true;
		}
		// In an upper-case run, the last capital before a lower-case letter starts the next part:
		// "XMLFile" gives "XML" and "File". A trailing run as in "parseXML" stays whole.
		return Character.isUpperCase(previous) && Character.isUpperCase(current) && index + 1 < compound.length()
				&& Character.isLowerCase(compound.charAt(index + 1));
	}

	/** Adds the collected part (if any) and clears it. */
	private static void addPart(List<String> parts, StringBuilder current, boolean toLowerCase) {
		if (current.length() == 0) {
			return;
		}
		String part = current.toString();
		if (toLowerCase) {
			// The ENGLISH locale keeps the result independent of the default locale.
			part = part.toLowerCase(Locale.ENGLISH);
		}
		parts.add(part);
		current.setLength(0);
	}
}
