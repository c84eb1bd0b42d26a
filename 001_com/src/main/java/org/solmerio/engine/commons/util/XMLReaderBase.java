package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for readers of XML documents whose element and attribute names are given as enums.
 * The document is parsed into a DOM; processors are then run on the child or descendant elements
 * of the current element, which becomes the element being processed while a processor runs.
 *
 * @param <E>
 *            the enum of element names
 * @param <A>
 *            the enum of attribute names
 * @param <X>
 *            the exception processors may throw
 */
public abstract class XMLReaderBase<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The XML content. */
	private final String content;

	/** The enum class of the attributes. */
	private final Class<A> attributeClass;

	/** The element being processed (the document element after parsing). */
	private Element currentElement;

	/** Constructor. */
	protected XMLReaderBase(String content, Class<A> attributeClass) {
		this.content = content;
		this.attributeClass = attributeClass;
	}

	/** Returns a description of where the XML comes from, for error messages. */
	protected abstract String getLocation();

	/** Parses the content; the document element becomes the current element. */
	protected void parseAndWrapExceptions() throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These three settings stop the parser from loading external DTDs and from expanding
			// entity references.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// The feature name belongs to the Xerces-based parser. A factory that does not know it
			// throws ParserConfigurationException, which is reported as a parse failure.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(content)));
			// This must run before any process or getter call, since the current element is null
			// until then.
			currentElement = document.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not parse XML of " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	/** Runs the processor on each child element of the current element with the processor's target name. */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		// The enum constant name is compared case-sensitively with the local name, so "ns:Item"
		// matches constant Item.
		String targetName = processor.getTargetElement().name();
		NodeList children = currentElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct children are visited. Text and comment nodes are skipped.
			if (child instanceof Element && targetName.equals(localName(child))) {
				process((Element) child, processor);
			}
		}
	}

	/** Runs the processor on each descendant element of the current element with the processor's target name. */
	protected void processDecendantElements(IXMLElementProcessor<E, X> processor) throws X {
		String targetName = processor.getTargetElement().name();
		// The result covers all descendants in document order, without the current element. Nested
		// matches are processed too, each as its own current element.
		NodeList descendants = currentElement.getElementsByTagName("*");
		for (int i = 0; i < descendants.getLength(); i++) {
			Node descendant = descendants.item(i);
			if (targetName.equals(localName(descendant))) {
				process((Element) descendant, processor);
			}
		}
	}

	/** Runs the processor with the element as current element. */
	private void process(Element element, IXMLElementProcessor<E, X> processor) throws X {
		// The outer element is restored in finally, so nested processing and exceptions leave the
		// reader on the element it started from.
		Element previous = currentElement;
		currentElement = element;
		try {
			processor.process();
		} finally {
			currentElement = previous;
		}
	}

	/** Returns the name of the node without namespace prefix. */
	private static String localName(Node node) {
		// Local names are null when parsing is not namespace aware, so the prefix is stripped by
		// hand, e.g. "x:Item" becomes "Item".
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0) {
				name = name.substring(colon + 1);
			}
		}
		return name;
	}

	/** Returns the attribute of the current element or {@code null} if it is missing. */
	protected String getStringAttribute(A attribute) {
		// getAttribute returns "" for a missing attribute, so presence is checked first. The
		// lookup uses the enum name exactly.
		if (!currentElement.hasAttribute(attribute.name())) {
			return null;
		}
		return currentElement.getAttribute(attribute.name());
	}

	/**
	 * Returns the attribute of the current element.
	 *
	 * @throws IOException
	 *             if the attribute is missing or empty.
	 */
	protected String getNonEmptyStringAttribute(A attribute) throws IOException {
		String value = getStringAttribute(attribute);
		// An empty value counts as missing.
		if (value == null || value.isEmpty()) {
			throw new IOException("Missing or empty attribute " + attribute.name() + " of element "
					+ currentElement.getNodeName());
		}
		return value;
	}

	/** Returns the attribute of the current element as integer, or -1 if it is missing or no integer. */
	protected int getIntAttribute(A attribute) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return -1;
		}
		try {
			// " 42 " gives 42. A literal "-1" cannot be told apart from a missing or non-numeric
			// value.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the enum constant named by the attribute of the current element (ignoring case), or
	 * {@code null} if the attribute is missing or names no constant.
	 */
	protected <T extends Enum<T>> T getEnumAttribute(A attribute, Class<T> enumClass) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return null;
		}
		for (T constant : enumClass.getEnumConstants()) {
			// The value is trimmed and case is ignored, so " error " matches ERROR.
			if (constant.name().equalsIgnoreCase(value.trim())) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the text content of the current element. */
	protected String getText() {
		// The result includes the text of all descendants, concatenated.
		return currentElement.getTextContent();
	}

	/** Returns the text of the first child element with the given name or {@code null}. */
	protected String getChildText(E childElement) {
		NodeList children = currentElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only the first matching direct child counts.
			if (child instanceof Element && childElement.name().equals(localName(child))) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/** Returns the enum class of the attributes. */
	protected Class<A> getAttributeClass() {
		return attributeClass;
	}
}
