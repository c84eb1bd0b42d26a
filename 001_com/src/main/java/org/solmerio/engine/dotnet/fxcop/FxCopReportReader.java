package org.solmerio.engine.dotnet.fxcop;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads FxCop XML reports. Each issue of a message (a rule violation) is passed to a consumer
 * together with the rule and the type it was found in. Types are given by their full name
 * (namespace and type name); messages of namespaces or modules have no type.
 */
public class FxCopReportReader {

	/** Receives the issues of the report. */
	@FunctionalInterface
	public interface IFindingConsumer {

		/**
		 * Called for each issue.
		 *
		 * @param message
		 *            the issue text
		 * @param path
		 *            the directory of the source file (may be empty)
		 * @param file
		 *            the source file name (may be empty)
		 * @param ruleId
		 *            the id of the violated rule (e.g. "CA1020")
		 * @param type
		 *            the full name of the type the issue is in (may be empty)
		 * @param lineNumber
		 *            the line of the issue or -1
		 * @param checkId
		 *            the check id of the rule
		 * @param checkName
		 *            the name of the rule (its type name)
		 */
		void consume(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName);
	}

	/** The consumer of the issues. */
	private final IFindingConsumer consumer;

	/** Constructor. */
	public FxCopReportReader(IFindingConsumer consumer) {
		this.consumer = consumer;
	}

	/** Reads the report and passes all issues to the consumer. */
	public void loadReport(String report) throws SolmeRioException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The report must be self-contained: external DTDs are not loaded and entity
			// references are not expanded.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not parse FxCop report: " + e.getMessage(), e);
		}
		// Searches at all depths, so messages of namespaces, modules, types and members are all
		// found in document order.
		NodeList messages = document.getElementsByTagName("Message");
		for (int i = 0; i < messages.getLength(); i++) {
			processMessage((Element) messages.item(i));
		}
	}

	/** Passes the issues of the message to the consumer. */
	private void processMessage(Element message) {
		String checkId = message.getAttribute("CheckId");
		String checkName = message.getAttribute("TypeName");
		String type = determineType(message);
		// Issues are searched at any depth below the message.
		NodeList issues = message.getElementsByTagName("Issue");
		for (int i = 0; i < issues.getLength(); i++) {
			Element issue = (Element) issues.item(i);
			// The check id is passed twice, once as the rule id and once as the check id.
			consumer.consume(issue.getTextContent().trim(), issue.getAttribute("Path"), issue.getAttribute("File"),
					checkId, type, parseLine(issue.getAttribute("Line")), checkId, checkName);
		}
	}

	/** Returns the full name of the type enclosing the message, or "" if there is none. */
	private static String determineType(Element message) {
		String typeName = null;
		String namespaceName = null;
		// Walks up from the message, and the nearest Type and Namespace ancestors win. The loop
		// ends at the Document node, which is not an Element.
		for (Node node = message.getParentNode(); node instanceof Element; node = node.getParentNode()) {
			Element element = (Element) node;
			if (typeName == null && "Type".equals(element.getTagName())) {
				typeName = element.getAttribute("Name");
			} else if (namespaceName == null && "Namespace".equals(element.getTagName())) {
				namespaceName = element.getAttribute("Name");
			}
		}
		if (typeName == null) {
			return "";
		}
		// Example: Namespace "Foo.Bar" and Type "Baz" give "Foo.Bar.Baz". A type without a named
		// namespace gives just "Baz".
		if (namespaceName == null || namespaceName.isEmpty()) {
			return typeName;
		}
		return namespaceName + "." + typeName;
	}

	/** Parses the line attribute, returning -1 if it is missing or no number. */
	private static int parseLine(String line) {
		try {
			// getAttribute returns "" for a missing attribute, which fails to parse and gives -1.
			return Integer.parseInt(line.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
