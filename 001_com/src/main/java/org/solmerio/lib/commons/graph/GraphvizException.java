package org.solmerio.lib.commons.graph;

/**
 * Thrown if Graphviz fails to render a graph.
 */
public class GraphvizException extends Exception {

	/**
	 * Exceptions are serializable; a fixed version avoids a computed one.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}
}
