package org.solmerio.engine.commons.findings.location;

/** Maps line numbers of one version of a text to the lines of another version. */
public interface ILineAdjuster {

	/**
	 * Returns the line (1-based) in the adjusted text that corresponds to the given line
	 * (1-based) of the original text, or -1 if the line has no counterpart (e.g. it was changed
	 * or deleted, or is not a valid line).
	 */
	int adjustLine(int originalLine);
}
