package org.solmerio.lib.commons.visitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for traversing trees and graphs with an {@link ITreeWalker}.
 */
public final class VisitorUtils {

	private VisitorUtils() {
		// static helpers only
	}

	/**
	 * Returns the root and all nodes reachable from it in depth-first pre-order. Each node is listed once, so
	 * graphs with cycles are handled as well.
	 */
	public static <T, X extends Exception> List<T> listAllDepthFirst(T root, ITreeWalker<T, X> walker) throws X {
		List<T> result = new ArrayList<>();
		// Identity rather than equals: distinct nodes that are equal are each listed. A non-null
		// result from put means the node was already seen.
		Map<T, Boolean> visited = new IdentityHashMap<>();
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			if (visited.put(node, Boolean.TRUE) != null) {
				continue;
			}
			result.add(node);
			List<T> children = new ArrayList<>(walker.getChildElements(node));
			// Children are pushed last to first so the first child is popped next, which gives
			// pre-order. For example, children [a, b] list a before b.
			for (int i = children.size() - 1; i >= 0; i--) {
				stack.push(children.get(i));
			}
		}
		return result;
	}
}
