package org.solmerio.engine.sourcecode.analysis.cs;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML line coverage report of XR.Baboon (C#/Mono) into a {@link CoverageInfoRetriever}.
 * The report holds one record per covered code point, an element with the attributes
 * {@code line} and {@code hits} (and {@code column}); its source file is given by the attribute
 * {@code sourcefile} of the record or of the nearest enclosing element (e.g. a method element with
 * {@code assembly}, {@code fullname} and {@code sourcefile}). Attribute names are matched ignoring
 * case. A line is fully covered if all its records have hits, partially covered if only some have,
 * and not covered if none has.
 */
public class XrBaboonReportHandler extends DefaultHandler {

	/** Attribute with the source file. */
	private static final String SOURCE_FILE_ATTRIBUTE = "sourcefile";

	/** Attribute with the line number. */
	private static final String LINE_ATTRIBUTE = "line";

	/** Attribute with the number of executions. */
	private static final String HITS_ATTRIBUTE = "hits";

	/** Flag of a line with an executed record. */
	private static final int HIT = 1;

	/** Flag of a line with a record that was not executed. */
	private static final int MISSED = 2;

	/** Receives the coverage. */
	private final CoverageInfoRetriever retriever;

	/** The source files of the open elements (null where an element names none). */
	private final Deque<String> sourceFiles = new ArrayDeque<>();

	/** The flags ({@link #HIT}, {@link #MISSED}) of the lines by source file. */
	private final Map<String, Map<Integer, Integer>> lineFlagsByFile = new HashMap<>();

	/** Constructor. */
	public XrBaboonReportHandler(CoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/**
	 * Reads the report and stores its line coverage. Throws an {@link IllegalArgumentException} if
	 * the report is no well-formed XML or has invalid numbers.
	 */
	public void handleReport(String report) {
		try {
			// Parsing only fills lineFlagsByFile; the retriever gets nothing until the whole
			// report has parsed, so a malformed report adds no lines.
			XMLUtils.parseSAX(report, this);
		} catch (SAXException | IOException e) {
			// Number format errors from the parse calls are IllegalArgumentExceptions already and
			// propagate unwrapped.
			throw new IllegalArgumentException("Invalid XR.Baboon coverage report: " + e.getMessage(), e);
		}
		// Nothing is reset after a report, so a second call on the same handler adds the earlier
		// report's lines again.
		for (Map.Entry<String, Map<Integer, Integer>> fileEntry : lineFlagsByFile.entrySet()) {
			for (Map.Entry<Integer, Integer> lineEntry : fileEntry.getValue().entrySet()) {
				retriever.getOrCreateLineCoverageInfo(fileEntry.getKey()).addLineCoverage(lineEntry.getKey(),
						toCoverage(lineEntry.getValue()));
			}
		}
	}

	/** Returns the coverage of a line with the given flags. */
	private static ELineCoverage toCoverage(int flags) {
		// Flags are ORed per line: 1 means only hit records, 2 only missed ones, and 3 means both,
		// which is partial.
		if (flags == HIT) {
			return ELineCoverage.FULLY_COVERED;
		}
		if (flags == MISSED) {
			return ELineCoverage.NOT_COVERED;
		}
		return ELineCoverage.PARTIALLY_COVERED;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String sourceFile = getAttribute(attributes, SOURCE_FILE_ATTRIBUTE);
		if (sourceFile == null) {
			// A record without its own file inherits that of the nearest enclosing element.
			sourceFile = sourceFiles.isEmpty() ? null : sourceFiles.peek();
		}
		// One entry is pushed per element, even one without a file, so that endElement's pop
		// always matches. "" stands in for null because ArrayDeque rejects null.
		sourceFiles.push(sourceFile == null ? "" : sourceFile);

		String line = getAttribute(attributes, LINE_ATTRIBUTE);
		String hits = getAttribute(attributes, HITS_ATTRIBUTE);
		// Records lacking line or hits are skipped, as are records outside any file; an empty file
		// attribute or an inherited "" also skips.
		if (line == null || hits == null || sourceFile == null || sourceFile.isEmpty()) {
			return;
		}
		int flag = MISSED;
		// Hits are parsed as long so large counts are accepted; zero or negative counts as missed,
		// and a non-number throws.
		if (Long.parseLong(hits.trim()) > 0) {
			flag = HIT;
		}
		lineFlagsByFile.computeIfAbsent(sourceFile, file -> new HashMap<>()).merge(Integer.parseInt(line.trim()),
				flag, (first, second) -> first | second);
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Balances the one push made in startElement for every element.
		sourceFiles.pop();
	}

	/** Returns the value of the attribute (name ignoring case), null if there is none. */
	private static String getAttribute(Attributes attributes, String name) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.getLocalName(i);
			// Without namespace processing, SAX may report an empty local name, so the qualified
			// name is used instead.
			if (attributeName == null || attributeName.isEmpty()) {
				attributeName = attributes.getQName(i);
			}
			// "SourceFile" matches "sourcefile"; if several attributes match, the first wins.
			if (name.equalsIgnoreCase(attributeName)) {
				return attributes.getValue(i);
			}
		}
		return null;
	}
}
