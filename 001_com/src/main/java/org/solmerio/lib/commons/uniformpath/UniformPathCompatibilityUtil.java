package org.solmerio.lib.commons.uniformpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Converts between uniform path strings, as used by older code and storage, and {@link UniformPath}s.
 */
public final class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		// static helpers only
	}

	/** Converts a uniform path string; its type is determined by its first segment. */
	public static UniformPath convert(String uniformPath) {
		// A first segment equal to a type prefix makes a non-code path. Empty segments are
		// dropped.
		return UniformPath.parse(uniformPath);
	}

	/** Converts a string of segments separated by "/" to a relative path. */
	public static RelativeUniformPath convertRelative(String relativePath) {
		return RelativeUniformPath.of(relativePath);
	}

	/** Converts all uniform path strings. */
	public static List<UniformPath> convertCollection(Collection<String> uniformPaths) {
		// Keeps the order of the input.
		List<UniformPath> result = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			result.add(convert(uniformPath));
		}
		return result;
	}

	/** Returns the strings of the uniform paths. */
	public static List<String> asUniformPathStrings(Collection<UniformPath> uniformPaths) {
		List<String> result = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			// Empty segments dropped by convert do not come back. For example, "a//b" converts
			// back to "a/b".
			result.add(uniformPath.toString());
		}
		return result;
	}

	/** Returns a pair list with the uniform paths replaced by their strings. */
	public static <T> PairList<String, T> convertPairList(PairList<UniformPath, T> pairs) {
		return pairs.mapFirst(UniformPath::toString);
	}
}
