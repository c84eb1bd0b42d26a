package org.solmerio.engine.abap;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A path of an ABAP element in the layout of the ABAP exporter, split into its parts. Such a path
 * is a package path (any number of segments, possibly preceded by a repository prefix) followed
 * by the element path, which starts with a folder named after the object type (a constant of
 * {@link EAbapObjectType}, e.g. "PROG"):
 * <ul>
 * <li>{@code <package path>/<TYPE>/<NAME>.abap} for all types except the grouped ones below, e.g.
 * {@code ZPKG/PROG/ZREPORT.abap};</li>
 * <li>{@code <package path>/FUGR/<GROUP>/<INCLUDE>.abap} for the includes of a function group
 * (e.g. {@code LZFGTOP}, {@code LZFGU01} or the main program {@code SAPLZFG});</li>
 * <li>{@code <package path>/CLAS/<CLASS>/<CLASS>.abap} for a class (the class pool with all
 * methods) and {@code <package path>/CLAS/<CLASS>/<INCLUDE>.abap} for its further includes (e.g.
 * local test classes {@code ZCL_FOO=======...CCAU}); interfaces likewise below {@code INTF}.</li>
 * </ul>
 * Names are given as in the ABAP system (upper case). A namespaced name {@code /NS/NAME} takes
 * two segments {@code NS/NAME} (so that a lookup of the name plus ".abap" finds the file). The
 * file name of a BW object whose path was made readable has the form
 * {@code <readable name> (<NAME>).abap}; the name in parentheses is the object name.
 */
public class ParsedAbapElementPath {

	/** The file extension of ABAP sources. */
	static final String ABAP_EXTENSION = ".abap";

	/** The file name of a BW object with a readable name: group 1 is the technical name. */
	private static final Pattern BW_TRANSFORMED_FILE_NAME = Pattern.compile(".+ \\(([^()]+)\\)");

	/** The full path. */
	private final String path;

	/** The package path (without trailing separator), empty if there is none. */
	private final String packagePath;

	/** The object type (the type folder). */
	private final EAbapObjectType objectType;

	/** The function group or class/interface name of grouped types, null otherwise. */
	private final String groupName;

	/** The object name of the file. */
	private final String objectName;

	/** The name as given by the file (for BW objects the readable name with the object name). */
	private final String fileName;

	/** Whether the file name is a readable BW name. */
	private final boolean bwTransformed;

	/** Constructor. Throws an exception if the path does not follow the exporter layout. */
	public ParsedAbapElementPath(String path) throws SolmeRioException {
		this.path = path;
		// Backslashes are turned into slashes so that Windows paths split into the same segments;
		// getElementPath repeats this so that its offsets agree with packagePath.
		String normalizedPath = path.replace('\\', '/');
		if (!normalizedPath.endsWith(ABAP_EXTENSION)) {
			throw new SolmeRioException("Not an ABAP file: " + path);
		}
		// The extension is cut off before splitting, e.g. "ZPKG/CLAS/ZCL_FOO/ZCL_FOO.abap" gives
		// [ZPKG, CLAS, ZCL_FOO, ZCL_FOO].
		List<String> segments = Arrays
				.asList(normalizedPath.substring(0, normalizedPath.length() - ABAP_EXTENSION.length()).split("/"));
		int typeIndex = findTypeFolder(segments);
		if (typeIndex < 0) {
			throw new SolmeRioException("Path " + path + " does not follow the ABAP exporter layout.");
		}
		// This cannot fail, because findTypeFolder only returns the index of a segment that equals
		// a constant.
		objectType = EAbapObjectType.valueOf(segments.get(typeIndex));
		packagePath = String.join("/", segments.subList(0, typeIndex));
		List<String> nameSegments = segments.subList(typeIndex + 1, segments.size());
		if (isGroupedType(objectType)) {
			// Grouped types have 2 or 4 name segments, i.e. the group and the file, each plain or
			// namespaced, so halving splits them, e.g. [NS, FG, NS, LFGTOP] gives group "/NS/FG"
			// and file "/NS/LFGTOP".
			int half = nameSegments.size() / 2;
			groupName = joinName(nameSegments.subList(0, half));
			nameSegments = nameSegments.subList(half, nameSegments.size());
		} else {
			groupName = null;
		}
		fileName = joinName(nameSegments);
		// matches() must cover the whole name, so a plain name that merely contains parentheses
		// elsewhere is not treated as a BW name.
		Matcher matcher = BW_TRANSFORMED_FILE_NAME.matcher(fileName);
		bwTransformed = matcher.matches();
		if (bwTransformed) {
			objectName = matcher.group(1);
		} else {
			objectName = fileName;
		}
	}

	/**
	 * Returns the index of the type folder, i.e. the rightmost segment that names an object type
	 * and is followed by a valid number of name segments; -1 if there is none.
	 */
	private static int findTypeFolder(List<String> segments) {
		// The search starts one before the last segment because a type folder needs at least the
		// file name after it, and it goes right to left so that a package folder named like a type
		// (e.g. "PROG") is not taken.
		for (int i = segments.size() - 2; i >= 0; i--) {
			EAbapObjectType type = toObjectType(segments.get(i));
			if (type == null) {
				continue;
			}
			int nameSegmentCount = segments.size() - 1 - i;
			// Grouped types need the group plus the file, each one or two segments; 3 segments are
			// rejected here and the search moves further left.
			if (isGroupedType(type) && (nameSegmentCount == 2 || nameSegmentCount == 4)) {
				return i;
			}
			// Other types need a plain (1) or namespaced (2) name.
			if (!isGroupedType(type) && (nameSegmentCount == 1 || nameSegmentCount == 2)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the object type named by the segment, or null. */
	private static EAbapObjectType toObjectType(String segment) {
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type.name().equals(segment)) {
				return type;
			}
		}
		return null;
	}

	/** Returns whether elements of the type lie in a folder of their function group or class. */
	static boolean isGroupedType(EAbapObjectType type) {
		return type == EAbapObjectType.FUGR || type == EAbapObjectType.CLAS || type == EAbapObjectType.INTF;
	}

	/** Joins one segment (plain name) or two segments (namespace and name) to an ABAP name. */
	private static String joinName(List<String> nameSegments) {
		if (nameSegments.size() == 1) {
			return nameSegments.get(0);
		}
		// Only one or two segments reach here; two get the leading slash of a namespaced name
		// back.
		return "/" + nameSegments.get(0) + "/" + nameSegments.get(1);
	}

	/** Returns the name as path segments ("/NS/NAME" becomes "NS/NAME"). */
	static String toPathSegments(String name) {
		if (name.startsWith("/")) {
			return name.substring(1);
		}
		return name;
	}

	/** Returns the element (object name and type) of the file. */
	public UniqueAbapElementName getElementName() {
		return new UniqueAbapElementName(objectName, objectType);
	}

	/**
	 * Returns the name as given by the file (without extension, namespace with "/"): the object
	 * name, or for BW objects the readable name with the object name in parentheses.
	 */
	String getFileName() {
		return fileName;
	}

	/** Returns the object type. */
	EAbapObjectType getObjectType() {
		return objectType;
	}

	/**
	 * Returns the element path, i.e. the path from the type folder on (e.g. "PROG/ZREPORT.abap"),
	 * which stays the same when the element moves to another package.
	 */
	public String getElementPath() {
		String normalizedPath = path.replace('\\', '/');
		if (packagePath.isEmpty()) {
			return normalizedPath;
		}
		// The +1 skips the slash after the package path; packagePath is joined from the leading
		// segments of the same normalized path, so it is always its prefix.
		return normalizedPath.substring(packagePath.length() + 1);
	}

	/** Returns the package path (without trailing separator); empty if the path has none. */
	String getPackagePath() {
		return packagePath;
	}

	/** Returns the function group of a function group include, null for other types. */
	public String getFunctionGroup() {
		if (objectType != EAbapObjectType.FUGR) {
			return null;
		}
		return groupName;
	}

	/** Returns the class (or interface) of a class or interface file, null for other types. */
	public String getClassName() {
		if (objectType != EAbapObjectType.CLAS && objectType != EAbapObjectType.INTF) {
			return null;
		}
		return groupName;
	}

	/** Returns whether the file name is the readable name of a BW object. */
	boolean isBwTransformed() {
		return bwTransformed;
	}

	/**
	 * Returns whether the file may be the target of an INCLUDE statement, i.e. is a program
	 * (report or include) or an include of a function group.
	 */
	public boolean isPossibleIncludeTarget() {
		return objectType == EAbapObjectType.PROG || objectType == EAbapObjectType.FUGR;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return path;
	}
}
