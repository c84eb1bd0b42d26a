/*
 * Turns a Clang plist report into line findings in two phases. parseReport parses the XML with
 * external DTDs and entities turned off, checks that the root is a plist element, and uses read to
 * convert its first child into nested maps, lists, integers and strings. It then resolves each
 * entry of the diagnostics array against the files array and stores the result as a Diagnostic.
 * collectFindings runs afterwards and turns each stored Diagnostic into a finding. resetState
 * creates the shared diagnostics list, so it must run before parseReport adds to it. Any shape the
 * code does not expect ends in a ReportParserException.
 */
package com.melnevo.index.report.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.melnevo.index.configuration.tools.ClangConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parser for the plist reports of the Clang static analyzer: the report's <code>files</code> array names the
 * files, and each of its <code>diagnostics</code> gives a category, a description and a location (line, column
 * and the index of its file).
 */
public class ClangReportParser extends FindingCollectingReportParserBase {

	/** The categories of the Clang static analyzer's checks. */
	private static final List<String> CLANG_CATEGORY_NAMES = Arrays.asList("Logic error", "Memory error",
			"Dead store", "Unix API", "Security", "API Misuse", "Core Foundation/Objective-C", "Memory leak",
			"Unused code", "Nullability");

	/** The diagnostics read from the report. */
	private List<Diagnostic> diagnostics;

	/** Returns the names of the categories of Clang's checks. */
	public static List<String> getClangCategoryNames() {
		return Collections.unmodifiableList(CLANG_CATEGORY_NAMES);
	}

	@Override
	protected void resetState() {
		// Without this the field stays null and parseReport fails on its first add.
		diagnostics = new ArrayList<>();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		Object plist;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from fetching a DTD or entity that the report's
			// DOCTYPE names, so parsing needs no access to outside files or URLs.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = factory.newDocumentBuilder().parse(XMLUtils.toInputSource(report)).getDocumentElement();
			if (element(root) != EPlistElement.PLIST) {
				throw new ReportParserException("Not a plist: root element is " + root.getTagName());
			}
			// Only the first element under plist is read, and later siblings are ignored;
			// firstChildElement throws if there is none.
			plist = read(firstChildElement(root));
		} catch (SAXException | IOException | ParserConfigurationException | NumberFormatException e) {
			throw new ReportParserException(e);
		}
		Map<EPlistKey, Object> top = asDict(plist);
		// A missing files or diagnostics key yields null, which asArray rejects just as it rejects
		// a value of the wrong type.
		List<Object> files = asArray(top.get(EPlistKey.FILES));
		for (Object diagnosticObject : asArray(top.get(EPlistKey.DIAGNOSTICS))) {
			Map<EPlistKey, Object> diagnostic = asDict(diagnosticObject);
			Map<EPlistKey, Object> location = asDict(diagnostic.get(EPlistKey.LOCATION));
			Object fileIndex = location.get(EPlistKey.FILE);
			// The index must be an Integer below the size of files; for example, with two files
			// index 1 passes and index 2 is rejected.
			if (!(fileIndex instanceof Integer) || (Integer) fileIndex >= files.size()) {
				throw new ReportParserException("Diagnostic without valid file: " + diagnostic);
			}
			Object line = location.get(EPlistKey.LINE);
			// A missing or non-integer line falls back to 1, so the diagnostic is still kept.
			diagnostics.add(new Diagnostic(String.valueOf(files.get((Integer) fileIndex)),
					line instanceof Integer ? (Integer) line : 1, String.valueOf(diagnostic.get(EPlistKey.CATEGORY)),
					String.valueOf(diagnostic.get(EPlistKey.DESCRIPTION))));
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Diagnostic diagnostic : diagnostics) {
			Optional<String> uniformPath = resolvePath(diagnostic.file);
			// Diagnostics whose file does not resolve to a uniform path are skipped without an
			// error.
			if (!uniformPath.isPresent()) {
				continue;
			}
			DetachedFinding finding = createLineFinding(diagnostic.line, uniformPath.get(), diagnostic.category,
					ClangConfiguration.CATEGORY_NAME, diagnostic.description);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/**
	 * Reads a plist value: dictionaries become maps by key (values under keys that are not listed in
	 * {@link EPlistKey} are dropped), arrays lists, integers integers, and all else its text.
	 */
	private static Object read(Element element) {
		switch (element(element)) {
		case DICT:
			Map<EPlistKey, Object> dict = new LinkedHashMap<>();
			// In a dict, keys and values are alternating sibling elements, so key holds the last
			// key seen and the next non-key child is stored under it. For example,
			// <key>line</key><integer>5</integer> puts LINE→5. A value that comes before any key,
			// or after an unlisted key, falls under OTHER and is dropped.
			EPlistKey key = EPlistKey.OTHER;
			for (Element child : childElements(element)) {
				if (element(child) == EPlistElement.KEY) {
					key = key(child.getTextContent().trim());
				} else {
					Object value = read(child);
					if (key != EPlistKey.OTHER) {
						dict.put(key, value);
					}
				}
			}
			return dict;
		case ARRAY:
			List<Object> array = new ArrayList<>();
			for (Element child : childElements(element)) {
				array.add(read(child));
			}
			return array;
		case INTEGER:
			// The text is trimmed before parsing; text that is not a number throws
			// NumberFormatException, and parseReport wraps it in a ReportParserException.
			return Integer.valueOf(element.getTextContent().trim());
		default:
			// Every other element type, including string, returns its untrimmed text, and nested
			// content is flattened into that text.
			return element.getTextContent();
		}
	}

	private static EPlistElement element(Element element) {
		try {
			// Tag names are upper-cased to match the constants, so "dict" becomes DICT; unmatched
			// tags become OTHER, which read treats as text.
			return EPlistElement.valueOf(element.getTagName().toUpperCase());
		} catch (IllegalArgumentException e) {
			return EPlistElement.OTHER;
		}
	}

	private static EPlistKey key(String key) {
		try {
			return EPlistKey.valueOf(key.toUpperCase());
		} catch (IllegalArgumentException e) {
			return EPlistKey.OTHER;
		}
	}

	private static Element firstChildElement(Element element) throws ReportParserException {
		List<Element> children = childElements(element);
		if (children.isEmpty()) {
			throw new ReportParserException("Empty plist");
		}
		return children.get(0);
	}

	private static List<Element> childElements(Element element) {
		List<Element> children = new ArrayList<>();
		// Only element nodes are kept, so the whitespace text and comments between them cannot
		// break the key/value pairing in read.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				children.add((Element) child);
			}
		}
		return children;
	}

	@SuppressWarnings("unchecked")
	private static Map<EPlistKey, Object> asDict(Object value) throws ReportParserException {
		// A null value also fails the instanceof check, so a missing key is reported as "found:
		// null".
		if (!(value instanceof Map)) {
			throw new ReportParserException("Expected a dict in the plist, found: " + value);
		}
		return (Map<EPlistKey, Object>) value;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asArray(Object value) throws ReportParserException {
		if (!(value instanceof List)) {
			throw new ReportParserException("Expected an array in the plist, found: " + value);
		}
		return (List<Object>) value;
	}

	/** A diagnostic of the report. */
	private static class Diagnostic {

		private final String file;
		private final int line;
		private final String category;
		private final String description;

		private Diagnostic(String file, int line, String category, String description) {
			this.file = file;
			this.line = line;
			this.category = category;
			this.description = description;
		}
	}
}
