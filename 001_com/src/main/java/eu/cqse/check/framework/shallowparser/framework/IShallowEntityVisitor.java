package eu.cqse.check.framework.shallowparser.framework;

/**
 * Visitor for the traversal of shallow entity trees.
 */
@FunctionalInterface
public interface IShallowEntityVisitor {

	/** Visits an entity before its children. Returns whether the children should be visited. */
	boolean visit(ShallowEntity entity);

	/**
	 * Called after the entity and (if requested) its children were visited. Visitors that only look at
	 * entities on the way down need no action here.
	 */
	default void endVisit(ShallowEntity entity) {
		// visitors that need no post-order step keep this
	}
}
