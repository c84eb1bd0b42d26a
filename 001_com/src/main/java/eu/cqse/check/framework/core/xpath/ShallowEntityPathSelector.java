package eu.cqse.check.framework.core.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Selects shallow entities with simple XPath-like expressions. Steps are separated by "/" (children)
 * or "//" (descendants); a step is an entity type name (such as TYPE or METHOD) or "*", optionally
 * followed by conditions in brackets like [@subtype='if'] or [@name='run'].
 */
public class ShallowEntityPathSelector {

	/** Pattern of a step: axis, name and conditions. */
	private static final Pattern STEP_PATTERN = Pattern.compile("(//|/)([A-Za-z_*]+)((?:\\[[^\\]]*\\])*)");

	/** Pattern of a condition. */
	private static final Pattern CONDITION_PATTERN = Pattern.compile("\\[@(subtype|name)\\s*=\\s*'([^']*)'\\]");

	/**
	 * Returns the entities selected by the path, starting at the given root (which itself is never
	 * selected). The result is in document order without duplicates.
	 */
	public static List<ShallowEntity> select(ShallowEntity root, String path) {
		// E.g. "//METHOD[@name='run']" selects every method named run below the root.
		Matcher matcher = STEP_PATTERN.matcher(path.trim());
		List<ShallowEntity> current = Collections.singletonList(root);
		int position = 0;
		while (matcher.find()) {
			// find() skips unmatched text, so steps must follow each other without gaps. "/TYPE
			// x/METHOD" is rejected.
			if (matcher.start() != position) {
				throw new IllegalArgumentException("Unsupported selection path: " + path);
			}
			position = matcher.end();
			boolean descendants = matcher.group(1).equals("//");
			String name = matcher.group(2);
			String conditions = matcher.group(3);
			// Identity-based, so an entity reached from several current entities, e.g. nested ones
			// under "//", is added once.
			Map<ShallowEntity, Boolean> selected = new IdentityHashMap<>();
			List<ShallowEntity> next = new ArrayList<>();
			for (ShallowEntity entity : current) {
				List<ShallowEntity> candidates = new ArrayList<>();
				if (descendants) {
					collectDescendants(entity, candidates);
				} else {
					candidates.addAll(entity.getChildren());
				}
				for (ShallowEntity candidate : candidates) {
					// put returns null only on the first selection of the candidate.
					if (matches(candidate, name, conditions) && selected.put(candidate, Boolean.TRUE) == null) {
						next.add(candidate);
					}
				}
			}
			current = next;
		}
		// Rejects trailing text, and paths not starting with "/", e.g. "TYPE".
		if (position != path.trim().length()) {
			throw new IllegalArgumentException("Unsupported selection path: " + path);
		}
		return current;
	}

	/** Adds all descendants of the entity in pre-order. */
	private static void collectDescendants(ShallowEntity entity, List<ShallowEntity> result) {
		for (ShallowEntity child : entity.getChildren()) {
			result.add(child);
			collectDescendants(child, result);
		}
	}

	/** Returns whether the entity matches the step name and conditions. */
	private static boolean matches(ShallowEntity entity, String name, String conditions) {
		// Case-insensitive: "method" matches the METHOD type.
		if (!name.equals("*") && !entity.getType().name().equals(name.toUpperCase(Locale.ROOT))) {
			return false;
		}
		// All conditions must hold. Bracket groups not in the form [@subtype='x'] or [@name='x']
		// are ignored.
		Matcher matcher = CONDITION_PATTERN.matcher(conditions);
		while (matcher.find()) {
			String value;
			if (matcher.group(1).equals("subtype")) {
				value = entity.getSubtype();
			} else {
				value = entity.getName();
			}
			// A null subtype or name never equals the condition value, so the entity is not
			// selected.
			if (!matcher.group(2).equals(value)) {
				return false;
			}
		}
		return true;
	}
}
