package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers for parsing, navigating, changing and printing XML. Parsers never load external
 * entities or DTDs.
 */
public final class XMLUtils {

	private XMLUtils() {
		// static helpers only
	}

	/** Wraps the XML string in an input source. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Parses the XML string with the SAX handler. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/** Parses the input with the SAX handler. */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser report local names to handlers.
			factory.setNamespaceAware(true);
			// A parser that does not support one of these features fails here instead of parsing
			// with external access.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(input, handler);
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only deal with SAX and I/O exceptions.
			throw new SAXException("Could not configure SAX parser.", e);
		}
	}

	/** Parses the input to a DOM document. */
	public static Document parse(InputSource input) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references stay as reference nodes instead of being replaced by their
			// content.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(input);
		} catch (ParserConfigurationException e) {
			throw new SAXException("Could not configure DOM parser.", e);
		}
	}

	/** Prints the document as indented XML. */
	public static String print(Document document) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		// An empty value allows no protocol, so the transform loads no external DTD or stylesheet.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This only names UTF-8 in the XML declaration. The result is a Java string, not bytes.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/** Returns the elements of the node list. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> result = new ArrayList<>();
		// The result is a snapshot of the live node list. Callers can therefore remove the
		// returned elements from the document while iterating.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** Returns the direct child elements with the given name. */
	public static List<Element> getNamedChildren(Element element, String name) {
		List<Element> result = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			// The node name is the qualified name, prefix included. The match is exact and
			// case-sensitive.
			if (name.equals(child.getNodeName())) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the first direct child element with the given name, or null. */
	public static Element getNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	/** Returns the last direct child element with the given name, or null. */
	public static Element getLastNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(children.size() - 1);
	}

	/** Returns the text content of the first direct child element with the given name, or null. */
	public static String getNamedChildContent(Element element, String name) {
		Element child = getNamedChild(element, name);
		if (child == null) {
			return null;
		}
		return child.getTextContent();
	}

	/** Returns the first element whose named child has exactly the given text content, or null. */
	public static Element getElementByChildContent(List<Element> elements, String childName, String content) {
		for (Element element : elements) {
			// An element without the named child yields null and never matches. The content must
			// not be null.
			if (content.equals(getNamedChildContent(element, childName))) {
				return element;
			}
		}
		return null;
	}

	/** Returns the ancestor the given number of levels up (1 is the parent), or null if there is none. */
	public static Element getAncestor(Element element, int levels) {
		Node current = element;
		// Zero levels returns the element itself. Walking past the root element reaches the
		// document node, which is not an Element, so null is returned.
		for (int i = 0; i < levels && current != null; i++) {
			current = current.getParentNode();
		}
		if (current instanceof Element) {
			return (Element) current;
		}
		return null;
	}

	/** Appends a new child element with the given name and returns it. */
	public static Element appendChild(Element parent, String name) {
		// Created through the parent's own document, because DOM nodes can only be inserted into
		// the document that created them.
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/** Appends a new child element with the given name and text content and returns it. */
	public static Element appendChild(Element parent, String name, String textContent) {
		Element child = appendChild(parent, name);
		child.setTextContent(textContent);
		return child;
	}

	/** Removes the element from its parent. */
	public static void removeElement(Element element) {
		// An element without a parent is left as it is.
		Node parent = element.getParentNode();
		if (parent != null) {
			parent.removeChild(element);
		}
	}

	/** Removes all characters that are not allowed in XML 1.0 documents. */
	public static String fixIllegalXmlChars(String text) {
		StringBuilder result = new StringBuilder(text.length());
		// Filtering works on code points, so a valid surrogate pair (e.g. U+1F600) is kept. A lone
		// surrogate arrives as a single value in D800–DFFF and is dropped.
		text.codePoints().filter(XMLUtils::isLegalXmlCodePoint).forEach(result::appendCodePoint);
		return result.toString();
	}

	/** Returns whether the code point may occur in an XML 1.0 document. */
	private static boolean isLegalXmlCodePoint(int codePoint) {
		// Tab, LF, CR, then the BMP without control characters, surrogates and FFFE/FFFF, then the
		// supplementary planes. For example, 0x0 and 0xB are dropped.
		return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD || (codePoint >= 0x20 && codePoint <= 0xD7FF)
				|| (codePoint >= 0xE000 && codePoint <= 0xFFFD) || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
	}
}
