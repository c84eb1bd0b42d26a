package org.solmerio.engine.persistence.index.keyed.query.error;

/**
 * Thrown if a well-formed query cannot be evaluated, e.g. because it compares with a value of the
 * wrong kind.
 */
public class QueryCompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public QueryCompilationException(String message) {
		// Thrown while the query is compiled, before any object is read.
		super(message);
	}
}
