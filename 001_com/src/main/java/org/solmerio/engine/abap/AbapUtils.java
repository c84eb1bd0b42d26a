package org.solmerio.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Utility methods for ABAP code and the data of ABAP systems. Paths of ABAP sources come in two
 * layouts: the layout of the ABAP exporter (see {@link ParsedAbapElementPath}, e.g.
 * {@code ZPKG/CLAS/ZCL_FOO/ZCL_FOO.abap}) and the abapGit layout (file names
 * {@code <name>.<type>[.<include>].abap} in lower case with "#" for "/", e.g.
 * {@code ZPKG/zcl_foo.clas.abap}, {@code ZPKG/zfg.fugr.lzfgtop.abap}). The conversions keep the
 * package path and map the type and group folders of the exporter to the file name parts of
 * abapGit.
 */
public class AbapUtils {

	/** The encoding of ABAP sources in exports. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/** The encoding of the entry names in the zip files of ABAP exports. */
	public static final String ABAP_ZIP_ENCODING = StandardCharsets.UTF_8.name();

	/** The ABAP representation of true. */
	private static final char ABAP_TRUE = 'X';

	/** The ABAP representation of false. */
	private static final char ABAP_FALSE = ' ';

	/**
	 * Names of the programs generated for BW transformations ("GP" followed by the upper-case
	 * alphanumeric id of the generated program).
	 */
	public static final Pattern GENERATED_BW_PROGRAM_NAME = Pattern.compile("GP[0-9A-Z]+");

	/** Length to which the class name is padded with "=" in the names of class pool includes. */
	private static final int CLASS_INCLUDE_PREFIX_LENGTH = 30;

	/** The abapGit file name parts of class includes by the suffix of the include name. */
	private static final Map<String, String> ABAPGIT_CLASS_INCLUDE_SUFFIXES = new HashMap<>();

	static {
		// Include suffixes map to abapGit name parts. getIncludeName searches this map by value,
		// so the values must stay unique.
		ABAPGIT_CLASS_INCLUDE_SUFFIXES.put("CCDEF", "locals_def");
		ABAPGIT_CLASS_INCLUDE_SUFFIXES.put("CCIMP", "locals_imp");
		ABAPGIT_CLASS_INCLUDE_SUFFIXES.put("CCAU", "testclasses");
		ABAPGIT_CLASS_INCLUDE_SUFFIXES.put("CCMAC", "macros");
	}

	/** Returns whether the ABAP boolean (a character, "X" for true) is true. */
	public static boolean toBoolean(char abapBoolean) {
		// Lower-case "x" also counts as true; any other character is false.
		return Character.toUpperCase(abapBoolean) == ABAP_TRUE;
	}

	/** Returns the ABAP boolean ("X" or " ") for the value. */
	public static char toAbapBool(boolean value) {
		if (value) {
			return ABAP_TRUE;
		}
		return ABAP_FALSE;
	}

	/** Returns the identifier in the form ABAP stores it: trimmed and in upper case. */
	public static String formatAbapIdentifier(String identifier) {
		// A fixed locale keeps upper-casing independent of the default locale, for example Turkish
		// dotted i.
		return identifier.trim().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Returns the date given by an ABAP date ("yyyyMMdd") and time ("HHmmss") in the time zone of
	 * the system.
	 */
	public static Date buildUpdateDate(String date, String time, TimeZone timeZone) throws ParseException {
		// A new format is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		// Non-lenient parsing makes a month 13 or an hour 25 throw ParseException instead of
		// rolling over.
		format.setLenient(false);
		format.setTimeZone(timeZone);
		return format.parse(date + time);
	}

	/**
	 * Returns the element of a path in exporter layout. Throws an {@link IllegalArgumentException}
	 * if the path does not follow that layout.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String path) {
		try {
			return new ParsedAbapElementPath(path).getElementName();
		} catch (SolmeRioException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Returns whether the path is the path of an ABAP source in the layout of the exporter. */
	public static boolean isExporterPathFormat(String path) {
		// Any SolmeRioException from parsing means "not exporter layout", never an error.
		return parseOrNull(path) != null;
	}

	/**
	 * Returns whether the path (in exporter layout) is the path of a BW object whose file name was
	 * made readable, i.e. has the form {@code <readable name> (<technical name>).abap}.
	 */
	public static boolean isBwTransformedPath(String uniformPath) {
		ParsedAbapElementPath parsedPath = parseOrNull(uniformPath);
		return parsedPath != null && parsedPath.isBwTransformed();
	}

	/** Returns the parsed path, or null if the path does not follow the exporter layout. */
	private static ParsedAbapElementPath parseOrNull(String path) {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			return null;
		}
	}

	/**
	 * Returns the object name under which SCOV (ABAP coverage) reports the code of the file: the
	 * class or interface name for all files of a class or interface, else the object name of the
	 * file; in upper case.
	 */
	public static String formatNameForSCOV(ParsedAbapElementPath path) {
		if (path.getClassName() != null) {
			return formatAbapIdentifier(path.getClassName());
		}
		return formatAbapIdentifier(path.getElementName().getObjectName());
	}

	/** Returns the prefix of the include names of a class pool (the name padded with "="). */
	public static String getClassIncludePrefix(String className) {
		StringBuilder prefix = new StringBuilder(className);
		// For example "ZCL_FOO" (7 characters) gets 23 "=" to reach 30. Names of 30 or more
		// characters stay unpadded.
		while (prefix.length() < CLASS_INCLUDE_PREFIX_LENGTH) {
			prefix.append('=');
		}
		return prefix.toString();
	}

	/**
	 * Returns whether the include of the class is a file of its own in the export (local
	 * definitions, local implementations, test classes and macros); the other includes (sections,
	 * methods) are part of the file of the class.
	 */
	public static boolean isSeparateClassInclude(String className, String includeName) {
		String prefix = getClassIncludePrefix(className);
		// For example the padded prefix plus "CCIMP" is a file of its own. A suffix missing from
		// the table is not.
		return includeName.startsWith(prefix)
				&& ABAPGIT_CLASS_INCLUDE_SUFFIXES.containsKey(includeName.substring(prefix.length()));
	}

	/**
	 * Converts a path in exporter layout to the abapGit layout, e.g. {@code ZPKG/PROG/ZREP.abap} to
	 * {@code ZPKG/zrep.prog.abap}. Other paths are returned unchanged.
	 */
	public static String convertExporterPathToAbapGitPath(String path) {
		ParsedAbapElementPath parsedPath = parseOrNull(path);
		if (parsedPath == null) {
			return path;
		}
		EAbapObjectType type = parsedPath.getObjectType();
		String name = parsedPath.getFileName();
		// The enum constant name, lower-cased, is the abapGit type part, and toObjectType relies
		// on the same rule for the inverse.
		String typeName = type.name().toLowerCase(Locale.ROOT);
		String fileName;
		if (type == EAbapObjectType.FUGR) {
			// For example ZPKG/FUGR/ZFG/LZFGTOP.abap becomes zfg.fugr.lzfgtop.abap.
			fileName = toAbapGitName(parsedPath.getFunctionGroup()) + "." + typeName + "." + toAbapGitName(name);
		} else if (ParsedAbapElementPath.isGroupedType(type)) {
			// Other grouped types are named after the class; the class file itself gets no include
			// part.
			fileName = toAbapGitName(parsedPath.getClassName()) + "." + typeName
					+ getAbapGitClassIncludePart(parsedPath.getClassName(), name);
		} else {
			fileName = toAbapGitName(name) + "." + typeName;
		}
		fileName += ParsedAbapElementPath.ABAP_EXTENSION;
		// An empty package path gives a bare file name without a leading slash.
		if (parsedPath.getPackagePath().isEmpty()) {
			return fileName;
		}
		return parsedPath.getPackagePath() + "/" + fileName;
	}

	/**
	 * Returns the part of the abapGit file name that names the include of a class (with leading
	 * dot), empty for the class itself.
	 */
	private static String getAbapGitClassIncludePart(String className, String includeName) {
		if (includeName.equals(className)) {
			return "";
		}
		String prefix = getClassIncludePrefix(className);
		if (includeName.startsWith(prefix)) {
			String abapGitPart = ABAPGIT_CLASS_INCLUDE_SUFFIXES.get(includeName.substring(prefix.length()));
			if (abapGitPart != null) {
				return "." + abapGitPart;
			}
		}
		// Includes not in the suffix table keep their full name as the third part.
		return "." + toAbapGitName(includeName);
	}

	/**
	 * Converts a path in abapGit layout to the exporter layout, e.g. {@code ZPKG/zfg.fugr.lzfgtop.abap}
	 * to {@code ZPKG/FUGR/ZFG/LZFGTOP.abap}. This is the inverse of
	 * {@link #convertExporterPathToAbapGitPath(String)}. Other paths are returned unchanged.
	 */
	public static String convertAbapGitPathToExporterPath(String path) {
		int lastSeparator = path.lastIndexOf('/');
		// Without a slash, lastSeparator is -1 and the whole path is the file name.
		String fileName = path.substring(lastSeparator + 1);
		if (!fileName.endsWith(ParsedAbapElementPath.ABAP_EXTENSION)) {
			return path;
		}
		// The limit -1 keeps empty parts, so "zcl_a..abap" gives an empty type and is returned
		// unchanged.
		String[] parts = fileName.substring(0, fileName.length() - ParsedAbapElementPath.ABAP_EXTENSION.length())
				.split("\\.", -1);
		if (parts.length < 2 || parts.length > 3) {
			return path;
		}
		EAbapObjectType type = toObjectType(parts[1]);
		// Only lower-case type names match, so "ZREP.PROG.abap" is left as it is.
		if (type == null || !hasValidPartCount(type, parts.length)) {
			return path;
		}
		String name = fromAbapGitName(parts[0]);
		List<String> segments = new ArrayList<>();
		if (lastSeparator >= 0) {
			segments.add(path.substring(0, lastSeparator));
		}
		segments.add(type.name());
		// For grouped types the group name becomes its own folder, followed by the include name.
		if (ParsedAbapElementPath.isGroupedType(type)) {
			segments.add(ParsedAbapElementPath.toPathSegments(name));
			name = getIncludeName(type, name, parts);
		}
		segments.add(ParsedAbapElementPath.toPathSegments(name) + ParsedAbapElementPath.ABAP_EXTENSION);
		return String.join("/", segments);
	}

	/**
	 * Returns whether an abapGit file name of the type may have the number of parts (name, type
	 * and, for function groups and class includes, the include).
	 */
	private static boolean hasValidPartCount(EAbapObjectType type, int partCount) {
		if (type == EAbapObjectType.FUGR) {
			// Function group files need the include part. Class files may have two or three parts,
			// other types exactly two.
			return partCount == 3;
		}
		if (ParsedAbapElementPath.isGroupedType(type)) {
			return true;
		}
		return partCount == 2;
	}

	/** Returns the include name given by the parts of an abapGit file name of a grouped type. */
	private static String getIncludeName(EAbapObjectType type, String groupName, String[] parts) {
		if (parts.length == 2) {
			// Two parts name the main file of the group, which carries the group's own name.
			return groupName;
		}
		if (type != EAbapObjectType.FUGR) {
			// Known abapGit parts map back to padded include names, for example "testclasses" to
			// the class prefix plus "CCAU". Function group includes are named directly.
			for (Map.Entry<String, String> entry : ABAPGIT_CLASS_INCLUDE_SUFFIXES.entrySet()) {
				if (entry.getValue().equals(parts[2])) {
					return getClassIncludePrefix(groupName) + entry.getKey();
				}
			}
		}
		return fromAbapGitName(parts[2]);
	}

	/** Returns the object type of the (lower-case) abapGit type name, or null. */
	private static EAbapObjectType toObjectType(String abapGitTypeName) {
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type.name().toLowerCase(Locale.ROOT).equals(abapGitTypeName)) {
				return type;
			}
		}
		return null;
	}

	/** Returns the name as abapGit writes it in file names: lower case with "#" for "/". */
	private static String toAbapGitName(String name) {
		return name.toLowerCase(Locale.ROOT).replace('/', '#');
	}

	/** Returns the ABAP name of a name in an abapGit file name. */
	private static String fromAbapGitName(String abapGitName) {
		return abapGitName.replace('#', '/').toUpperCase(Locale.ROOT);
	}

	/**
	 * Converts a list of Ant patterns (separated by commas or line breaks, matched against the
	 * paths in exporter layout) to the form the ABAP exporter takes: one POSIX regular expression
	 * per line, each matching whole paths ("**" any characters, "*" any characters except "/",
	 * "?" one character except "/"). Throws an {@link IllegalArgumentException} for an invalid
	 * pattern.
	 */
	public static String convertAntPatternList(String antPatterns) {
		List<String> regexes = new ArrayList<>();
		// Every comma, CR and LF separates patterns, so "a\r\nb" gives two patterns. Empty entries
		// are skipped.
		for (String antPattern : antPatterns.split("[,\\r\\n]")) {
			antPattern = antPattern.trim();
			if (!antPattern.isEmpty()) {
				regexes.add(convertAntPattern(antPattern));
			}
		}
		return String.join("\n", regexes);
	}

	/** Converts one Ant pattern to a POSIX regular expression. */
	private static String convertAntPattern(String antPattern) {
		// "***" is rejected before conversion, where it would turn into ".*[^/]*".
		if (antPattern.contains("***")) {
			throw new IllegalArgumentException("Invalid wildcard '***' in pattern " + antPattern);
		}
		// Backslashes are taken as separators, so "A\B" matches like "A/B" and cannot escape a
		// character.
		String pattern = antPattern.replace('\\', '/');
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else {
				// Regex metacharacters are escaped so they match literally. "/" needs no escaping.
				if (".[]{}()\\+^$|".indexOf(c) >= 0) {
					regex.append('\\');
				}
				regex.append(c);
				i++;
			}
		}
		// validates the expression
		Pattern.compile(regex.toString());
		return regex.toString();
	}
}
