package eu.cqse.solmerio.engine.testgap.scope.traces.abap;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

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
 * Reads ABAP procedure coverage (execution counts of processing blocks) from the XML export. Each
 * record element has the fields OBJECT (the object name), KIND (METH, FORM, FUNC, MODULE or EVENT),
 * NAME (the block name, for methods "CLASS=>METHOD") and COUNT (the number of executions), given as
 * child elements or attributes. Counts of equal procedures are summed up.
 */
public class AbapTraceUtils {

	/** Returns the execution counts by procedure. Unreadable XML gives a {@link SolmeRioException}. */
	public static Map<ProcedureKey, Long> readExecutionCounts(String xml) throws IOException, SolmeRioException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE is rejected, so no entities are expanded. Such documents fail with a
			// SolmeRioException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException e) {
			throw new SolmeRioException("Cannot parse procedure coverage: " + e.getMessage(), e);
		}
		Map<ProcedureKey, Long> counts = new HashMap<>();
		// "*" yields every element in document order, including the root. Any element that carries
		// all four fields counts as a record, whatever its tag.
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String object = getField(element, "OBJECT");
			String kind = getField(element, "KIND");
			String name = getField(element, "NAME");
			String count = getField(element, "COUNT");
			// Elements lacking any field, such as wrappers, are skipped silently.
			if (object == null || kind == null || name == null || count == null) {
				continue;
			}
			try {
				// Equal keys (same after trim and upper-casing) have their counts summed. One
				// non-numeric count aborts the whole read with an IOException.
				counts.merge(new ProcedureKey(object, kind, name), Long.parseLong(count.trim()), Long::sum);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid execution count '" + count + "' for " + object + " " + name, e);
			}
		}
		return counts;
	}

	/** Returns the field of the record as attribute or direct child element (case-insensitive). */
	private static String getField(Element record, String field) {
		// Attributes are checked before children, so an attribute wins over a child element of the
		// same name. Only direct children are searched.
		for (int i = 0; i < record.getAttributes().getLength(); i++) {
			Node attribute = record.getAttributes().item(i);
			if (attribute.getNodeName().equalsIgnoreCase(field)) {
				return attribute.getNodeValue();
			}
		}
		NodeList children = record.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase(field)) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/** Identifies a procedure (processing block) of an ABAP object. */
	public static class ProcedureKey {

		/** The object name. */
		private final String objectName;

		/** The kind of the block. */
		private final String kind;

		/** The name of the block. */
		private final String name;

		/** Constructor. */
		public ProcedureKey(String objectName, String kind, String name) {
			// Fields are normalised with Locale.ROOT, so "zcl_a" and " ZCL_A" give equal keys.
			// Null arguments throw.
			this.objectName = objectName.trim().toUpperCase(Locale.ROOT);
			this.kind = kind.trim().toUpperCase(Locale.ROOT);
			this.name = name.trim().toUpperCase(Locale.ROOT);
		}

		/** Returns the key "OBJECT#KIND#NAME" (the format of the method mapping features). */
		public String getMethodKey() {
			// For example "ZCL_A#METH#ZCL_A=>RUN".
			return objectName + "#" + kind + "#" + name;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			// Equality goes through the method key, which is built from the same normalised fields
			// as hashCode.
			return other instanceof ProcedureKey && getMethodKey().equals(((ProcedureKey) other).getMethodKey());
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(objectName, kind, name);
		}
	}
}
