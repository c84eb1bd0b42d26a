package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Static helpers for working with strings.
 */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The characters that have a special meaning in Markdown and are escaped with a backslash. */
	public static final List<Character> MARKDOWN_ESCAPE_CHARACTERS = Collections.unmodifiableList(Arrays.asList('\\',
			'`', '*', '_', '{', '}', '[', ']', '(', ')', '#', '+', '-', '!', '|', '<', '>'));

	/** Matches any kind of line break (Windows, Unix, old Mac). */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** Matches an optionally signed integer. */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?\\d+");

	private StringUtils() {
		// static helpers only
	}

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Returns the string, or the empty string for null. */
	public static String emptyIfNull(String string) {
		if (string == null) {
			return "";
		}
		return string;
	}

	/** Returns the string, or null if it is empty. */
	public static String nullIfEmpty(String string) {
		if (isEmpty(string)) {
			return null;
		}
		return string;
	}

	/** Returns the string, or the default if it is null. */
	public static String defaultIfNull(String string, String defaultValue) {
		if (string == null) {
			return defaultValue;
		}
		return string;
	}

	/** Returns the string, or the default if it is null or empty. */
	public static String defaultIfNullOrEmpty(String string, String defaultValue) {
		if (isEmpty(string)) {
			return defaultValue;
		}
		return string;
	}

	/** Encodes the string as UTF-8 bytes. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes UTF-8 bytes to a string; null for null. */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns the lower-case hexadecimal representation of the bytes. */
	public static String encodeAsHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	/** Decodes a hexadecimal string to bytes. */
	public static byte[] decodeFromHex(String hex) {
		try {
			// An odd length or a non-hex character raises DecoderException. It is rethrown
			// unchecked with the input in the message.
			return Hex.decodeHex(hex);
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Not a valid hex string: " + hex, e);
		}
	}

	/** Joins the string representations of the elements with a space. */
	public static String concat(Iterable<?> iterable) {
		return concat(iterable, " ");
	}

	/** Joins the string representations of the elements with the separator (none for null). */
	public static String concat(Iterable<?> iterable, String separator) {
		if (iterable == null) {
			return "";
		}
		// A null separator means the elements are joined with nothing between them.
		String actualSeparator = emptyIfNull(separator);
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object element : iterable) {
			if (!first) {
				builder.append(actualSeparator);
			}
			// A null element is appended as "null".
			builder.append(element);
			first = false;
		}
		return builder.toString();
	}

	/** Joins the string representations of the array elements with the separator (none for null). */
	public static String concat(Object[] array, String separator) {
		if (array == null) {
			return "";
		}
		return concat(Arrays.asList(array), separator);
	}

	/** Removes the prefix from the string if it starts with it. */
	public static String stripPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Removes the prefix from the string if it starts with it, ignoring case. */
	public static String stripPrefixIgnoreCase(String string, String prefix) {
		if (startsWithIgnoreCase(string, prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Removes the suffix from the string if it ends with it. */
	public static String stripSuffix(String string, String suffix) {
		if (string.endsWith(suffix)) {
			// For example, stripSuffix("File.java", ".java") gives "File".
			return string.substring(0, string.length() - suffix.length());
		}
		return string;
	}

	/** Appends the suffix unless the string already ends with it. */
	public static String ensureEndsWith(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/** Prepends the prefix unless the string already starts with it. */
	public static String ensureStartsWith(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string;
		}
		return prefix + string;
	}

	/** Returns the prefix joined to the string by the separator, or the string alone if the prefix is empty. */
	public static String addPrefix(String string, String separator, String prefix) {
		// A null or empty prefix also drops the separator, so no leading separator appears.
		if (isEmpty(prefix)) {
			return string;
		}
		return prefix + separator + string;
	}

	/** Returns the longest common suffix of both strings. */
	public static String longestCommonSuffix(String first, String second) {
		int length = 0;
		// Compares from the end and stops at the shorter string's length. For example, "testFoo"
		// and "barFoo" give "Foo".
		while (length < first.length() && length < second.length()
				&& first.charAt(first.length() - 1 - length) == second.charAt(second.length() - 1 - length)) {
			length++;
		}
		return first.substring(first.length() - length);
	}

	/** Returns whether the string starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		// A prefix longer than the string gives false rather than an exception.
		return string.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Returns whether the string starts with one of the prefixes. */
	public static boolean startsWithOneOf(String string, String... prefixes) {
		// No prefixes gives false. The same holds for endsWithOneOf and containsOneOf, while
		// containsAll gives true.
		for (String prefix : prefixes) {
			if (string.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the string ends with one of the suffixes. */
	public static boolean endsWithOneOf(String string, String... suffixes) {
		for (String suffix : suffixes) {
			if (string.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the string contains one of the given strings. */
	public static boolean containsOneOf(String string, String... candidates) {
		for (String candidate : candidates) {
			if (string.contains(candidate)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the string contains all of the given strings. */
	public static boolean containsAll(String string, String... candidates) {
		for (String candidate : candidates) {
			if (!string.contains(candidate)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the strings that end with the suffix. */
	public static List<String> filterBySuffix(String suffix, Collection<String> strings) {
		List<String> result = new ArrayList<>();
		for (String string : strings) {
			if (string.endsWith(suffix)) {
				result.add(string);
			}
		}
		return result;
	}

	/** Returns the part after the last occurrence of the separator, or the whole string if there is none. */
	public static String getLastPart(String string, String separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		// Skips the whole separator, not just one character. For example, getLastPart("a::b",
		// "::") gives "b".
		return string.substring(index + separator.length());
	}

	/** Returns the part after the last occurrence of the separator, or the whole string if there is none. */
	public static String getLastPart(String string, char separator) {
		return getLastPart(string, String.valueOf(separator));
	}

	/** Returns the part before the first occurrence of the separator, or the whole string if there is none. */
	public static String getFirstPart(String string, String separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/** Returns the part before the first occurrence of the separator, or the whole string if there is none. */
	public static String getFirstPart(String string, char separator) {
		return getFirstPart(string, String.valueOf(separator));
	}

	/**
	 * Returns the first parts of the string split at the separator: all parts up to (excluding) the given
	 * number of parts are joined again by the separator.
	 */
	public static String getFirstParts(String string, int numberOfParts, char separator) {
		String separatorString = String.valueOf(separator);
		// The separator is quoted because split takes a regex and characters like '.' are special.
		// Limit -1 keeps trailing empty parts so they count too.
		String[] parts = string.split(Pattern.quote(separatorString), -1);
		// For example, getFirstParts("a.b.c", 2, '.') gives "a.b", and any value of 3 or more
		// gives the whole string.
		if (parts.length <= numberOfParts) {
			return string;
		}
		return concat(Arrays.asList(parts).subList(0, numberOfParts), separatorString);
	}

	/** Removes the part from the last occurrence of the separator on, or returns the string if there is none. */
	public static String removeLastPart(String string, char separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/**
	 * Splits the string at line breaks of any platform. A line break at the end ends the last line and starts no
	 * empty one.
	 */
	public static String[] splitLines(String string) {
		// The pattern tries "\r\n" before "\r", so a Windows break is one break. Limit -1 keeps
		// trailing empty lines, and then only the last one is removed. For example, "a\n" gives
		// [a] and "a\n\n" gives [a, ""].
		String[] lines = LINE_BREAK_PATTERN.split(string, -1);
		if (lines.length > 1 && lines[lines.length - 1].isEmpty()) {
			return Arrays.copyOf(lines, lines.length - 1);
		}
		return lines;
	}

	/** Splits the string at line breaks of any platform. */
	public static List<String> splitLinesAsList(String string) {
		// The result is copied into an ArrayList because the list from Arrays.asList cannot grow
		// or shrink.
		return new ArrayList<>(Arrays.asList(splitLines(string)));
	}

	/** Returns the first line of the string. */
	public static String getFirstLine(String string) {
		if (string == null) {
			return null;
		}
		// splitLines always returns at least one element, so index 0 exists.
		return splitLines(string)[0];
	}

	/** Returns the number of lines of the string (one more than its line breaks). */
	public static int countLines(String string) {
		// A trailing break is not counted. For example, "a\nb" gives 2 and "a\n" gives 1.
		return splitLines(string).length;
	}

	/** Replaces all line breaks (of any platform) with the given string. */
	public static String replaceLineBreaks(String string, String replacement) {
		// quoteReplacement makes "$" and "\" in the replacement literal.
		return LINE_BREAK_PATTERN.matcher(string).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/** Converts all line breaks to "\n". */
	public static String normalizeLineSeparatorsPlatformIndependent(String string) {
		return replaceLineBreaks(string, "\n");
	}

	/** Returns how often the character occurs in the string. */
	public static int countCharacter(String string, char character) {
		int count = 0;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** Returns the string with its first character in upper case. */
	public static String toFirstUpper(String string) {
		if (isEmpty(string)) {
			return string;
		}
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	/** Returns the string with its first character in upper case. */
	public static String capitalize(String string) {
		return toFirstUpper(string);
	}

	/** Converts camel case to upper-case words joined by underscores, e.g. "MyPkg" to "MY_PKG". */
	public static String camelCaseToUnderscored(String string) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char character = string.charAt(i);
			// An underscore is inserted only where a non-upper character is followed by an upper
			// one, and never right after '_'. For example, "MyPkg" gives "MY_PKG", "my_Pkg" gives
			// "MY_PKG" and "HTMLParser" gives "HTMLPARSER".
			if (i > 0 && Character.isUpperCase(character) && !Character.isUpperCase(string.charAt(i - 1))
					&& string.charAt(i - 1) != '_') {
				builder.append('_');
			}
			builder.append(Character.toUpperCase(character));
		}
		return builder.toString();
	}

	/** Appends "s" to the string unless the count is one. */
	public static String pluralize(String string, int count) {
		// Zero and negative counts also get the plural.
		if (count == 1) {
			return string;
		}
		return string + "s";
	}

	/** Cuts the string to the given length and appends the suffix if it was longer. */
	public static String truncate(String string, int maxLength, String suffix) {
		if (string == null || string.length() <= maxLength) {
			return string;
		}
		// The suffix comes on top of maxLength. For example, truncate("abcdef", 3, "...") gives
		// "abc...".
		return string.substring(0, maxLength) + suffix;
	}

	/** Cuts the string to the given length and appends "..." if it was longer. */
	public static String abbreviate(String string, int maxLength) {
		return truncate(string, maxLength, "...");
	}

	/** Returns whether the string is an (optionally signed) integer. */
	public static boolean isInteger(String string) {
		// The whole string must match, with no range check, so values beyond int or long still
		// count.
		return string != null && INTEGER_PATTERN.matcher(string).matches();
	}

	/** Removes all double quotes from the string. */
	public static String removeDoubleQuotes(String string) {
		return string.replace("\"", "");
	}

	/** Escapes each of the given characters with a backslash. */
	public static String escapeChars(String string, List<Character> characters) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char character = string.charAt(i);
			// The char is boxed to Character for the lookup, which compares by equals.
			if (characters.contains(character)) {
				builder.append('\\');
			}
			builder.append(character);
		}
		return builder.toString();
	}

	/** Removes the backslash escaping of the given characters (the reverse of {@link #escapeChars}). */
	public static String unEscapeChars(String string, List<Character> characters) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char character = string.charAt(i);
			// A backslash before a character that is not listed, or at the very end, is kept.
			if (character == '\\' && i + 1 < string.length() && characters.contains(string.charAt(i + 1))) {
				i++;
				character = string.charAt(i);
			}
			builder.append(character);
		}
		return builder.toString();
	}

	/** Replaces each occurrence of a key of the map by its value, in the map's iteration order. */
	public static String replaceFromMap(String string, Map<String, String> replacements) {
		String result = string;
		for (Map.Entry<String, String> replacement : replacements.entrySet()) {
			// Later keys are replaced in text already changed by earlier ones, so the result
			// depends on the map's order.
			result = result.replace(replacement.getKey(), replacement.getValue());
		}
		return result;
	}

	/** Returns the name, or the name with the smallest numeric suffix "_n" that is not yet used. */
	public static String createUniqueName(String name, Collection<String> usedNames) {
		if (!usedNames.contains(name)) {
			return name;
		}
		// Numbering starts at 1. For example, if "x" is used the result is "x_1", and if that is
		// used too it is "x_2".
		int counter = 1;
		while (usedNames.contains(name + "_" + counter)) {
			counter++;
		}
		return name + "_" + counter;
	}

	/**
	 * Splits the string at occurrences of the split character outside of brackets. If the split character
	 * is the opening bracket, each top-level bracketed group becomes a part of its own, e.g. "A(B)C" gives
	 * "A", "(B)" and "C". Otherwise the split character is dropped.
	 */
	public static List<String> splitTopLevel(String string, char splitCharacter, char openBracket,
			char closeBracket) {
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < string.length(); i++) {
			char character = string.charAt(i);
			// The split character counts only outside brackets.
			if (depth == 0 && character == splitCharacter) {
				result.add(current.toString());
				current.setLength(0);
				// When the split character is the opening bracket, it starts the new part instead
				// of being dropped.
				if (character != openBracket) {
					continue;
				}
			}
			current.append(character);
			if (character == openBracket) {
				depth++;
			} else if (character == closeBracket && depth > 0) {
				depth--;
				// In bracket mode, closing a top-level group ends its part.
				if (depth == 0 && splitCharacter == openBracket) {
					result.add(current.toString());
					current.setLength(0);
				}
			}
		}
		// The last part is always added, even when empty. For example, "A(B)" gives "A", "(B)" and
		// "".
		result.add(current.toString());
		return result;
	}
}
