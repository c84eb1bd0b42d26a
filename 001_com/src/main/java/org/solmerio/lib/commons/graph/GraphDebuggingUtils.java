package org.solmerio.lib.commons.graph;

import java.util.Collection;
import java.util.function.Function;

import org.solmerio.lib.commons.visitor.ITreeWalker;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Static helpers for inspecting graphs while debugging, e.g. by rendering them with Graphviz.
 */
public final class GraphDebuggingUtils {

	private GraphDebuggingUtils() {
		// static helpers only
	}

	/**
	 * Returns the dot description of the graph of all nodes the walker reaches from the root, with an edge
	 * from each node to each of its successors.
	 *
	 * @param labelProvider
	 *            gives the (unique) label of a node
	 * @param walker
	 *            gives the nodes to visit from a node
	 * @param successorProvider
	 *            gives the nodes a node has edges to
	 */
	public static <T, X extends Exception> String getDotString(T root, Function<? super T, ?> labelProvider,
			ITreeWalker<T, X> walker, Function<? super T, ? extends Collection<? extends T>> successorProvider)
			throws X {
		StringBuilder dot = new StringBuilder("digraph G {\n");
		// Every node the walker reaches is listed once, even if it has no edges.
		for (T node : VisitorUtils.listAllDepthFirst(root, walker)) {
			// dot identifies nodes by label, so two nodes with equal labels merge into one.
			String label = quote(labelProvider.apply(node));
			dot.append("  ").append(label).append(";\n");
			// Successors the walker never reaches still show up, because dot creates nodes named
			// in edges.
			for (T successor : successorProvider.apply(node)) {
				dot.append("  ").append(label).append(" -> ").append(quote(labelProvider.apply(successor)))
						.append(";\n");
			}
		}
		return dot.append("}\n").toString();
	}

	/** Returns the label as quoted dot identifier. */
	private static String quote(Object label) {
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
		// quote would be doubled too; e.g. a"b becomes "a\"b".
		return "\"" + String.valueOf(label).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
