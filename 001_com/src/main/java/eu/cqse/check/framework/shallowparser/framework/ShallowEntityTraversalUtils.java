package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Utility methods for traversing and searching trees of shallow entities.
 */
public class ShallowEntityTraversalUtils {

	/** Returns all entities of the trees in pre-order. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns all entities of the given type in the trees (pre-order). */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		return listEntitiesOfTypes(entities, EnumSet.of(type));
	}

	/** Returns all entities of one of the given types in the trees (pre-order). */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns all entities in the trees (pre-order) that match the predicate. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		if (entities == null) {
			return result;
		}
		for (ShallowEntity entity : entities) {
			// The visitor returns true, so the children of every entity are visited too. The
			// result therefore lists the trees in pre-order, with parents before their children.
			entity.acceptVisitor(visited -> {
				if (predicate.test(visited)) {
					result.add(visited);
				}
				return true;
			});
		}
		return result;
	}

	/**
	 * Returns the methods of the trees without descending into methods, i.e. methods nested in other
	 * methods (such as lambdas) are not returned.
	 */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		List<ShallowEntity> result = new ArrayList<>();
		if (entities == null) {
			return result;
		}
		for (ShallowEntity entity : entities) {
			entity.acceptVisitor(visited -> {
				if (visited.getType() == EShallowEntityType.METHOD) {
					result.add(visited);
					// Returning false keeps the visitor out of this method's children, so lambdas
					// and local methods inside it are not collected. Its siblings are still
					// visited.
					return false;
				}
				return true;
			});
		}
		return result;
	}

	/** Returns the first entity (pre-order) that was not completely parsed, or null. */
	public static ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : listAllEntities(entities)) {
			if (!entity.isCompleted()) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Returns the innermost entity whose (1-based) line range contains the given line, or an empty
	 * optional if no entity contains it.
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, List<ShallowEntity> entities) {
		ShallowEntity innermost = null;
		List<ShallowEntity> candidates = entities;
		while (candidates != null) {
			ShallowEntity match = null;
			for (ShallowEntity entity : candidates) {
				// Only the first sibling containing the line is followed, and entities for which
				// isEmpty() is true are passed over. The search then descends into the match's
				// children.
				if (!entity.isEmpty() && entity.getStartLine() <= line && line <= entity.getEndLine()) {
					match = entity;
					break;
				}
			}
			// No child contains the line, so the last match is the innermost one. A line outside
			// every top-level entity leaves innermost null.
			if (match == null) {
				break;
			}
			innermost = match;
			candidates = match.getChildren();
		}
		return Optional.ofNullable(innermost);
	}

	/**
	 * Traverses the trees in pre-order and calls the visitor with the path (child indices from the
	 * top level list) of each entity. The children of an entity are visited only if the visitor
	 * returns true.
	 */
	public static void traverseWithKey(List<ShallowEntity> entities, BiPredicate<int[], ShallowEntity> visitor) {
		if (entities == null) {
			return;
		}
		traverseWithKey(entities, new int[0], visitor);
	}

	/** Recursive helper of {@link #traverseWithKey(List, BiPredicate)}. */
	private static void traverseWithKey(List<ShallowEntity> entities, int[] parentPath,
			BiPredicate<int[], ShallowEntity> visitor) {
		for (int i = 0; i < entities.size(); i++) {
			// Each entity gets its own array, so a visitor may keep the path. E.g. the third child
			// of the first top-level entity gets [0, 2].
			int[] path = Arrays.copyOf(parentPath, parentPath.length + 1);
			path[parentPath.length] = i;
			ShallowEntity entity = entities.get(i);
			if (visitor.test(path, entity)) {
				traverseWithKey(entity.getChildren(), path, visitor);
			}
		}
	}

	/**
	 * Returns the entity reached by following the path (child indices from the top level list, as
	 * passed by {@link #traverseWithKey(List, BiPredicate)}), or null if the path does not exist.
	 */
	public static ShallowEntity getEntityFromListWithKey(List<ShallowEntity> entities, int[] path) {
		// An empty path names no entity, so null is returned rather than a list.
		if (entities == null || path == null || path.length == 0) {
			return null;
		}
		List<ShallowEntity> current = entities;
		ShallowEntity entity = null;
		for (int index : path) {
			if (index < 0 || index >= current.size()) {
				return null;
			}
			entity = current.get(index);
			current = entity.getChildren();
		}
		return entity;
	}
}
