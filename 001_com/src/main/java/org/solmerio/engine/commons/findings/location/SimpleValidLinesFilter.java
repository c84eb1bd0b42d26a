package org.solmerio.engine.commons.findings.location;

/**
 * A line adjuster for data that already refers to the current text: keeps every line that
 * exists in the text and drops all others.
 */
public class SimpleValidLinesFilter implements ILineAdjuster {

	/** The number of lines of the text. */
	private final int lineCount;

	/** Constructor. */
	public SimpleValidLinesFilter(String text) {
		this.lineCount = LocationAdjuster.computeLineStarts(text).length;
	}

	@Override
	public int adjustLine(int originalLine) {
		// Lines are 1-based and -1 marks a dropped line. With lineCount 10, both 0 and 11 give -1.
		if (originalLine < 1 || originalLine > lineCount) {
			return -1;
		}
		return originalLine;
	}
}
