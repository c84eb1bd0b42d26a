package org.solmerio.lib.commons.visitor;

import java.util.Collection;

/**
 * Gives the children of nodes of a tree or graph, so that it can be traversed without the nodes knowing
 * about the traversal.
 *
 * @param <T>
 *            the type of the nodes
 * @param <X>
 *            the exception getting the children may throw
 */
@FunctionalInterface
public interface ITreeWalker<T, X extends Exception> {

	/** Returns the children (or successors) of the node. */
	Collection<? extends T> getChildElements(T node) throws X;
}
