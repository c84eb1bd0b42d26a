package eu.cqse.solmerio.engine.testgap.melnevo.abap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler reading an XML dump of an ABAP table: each element with the record tag is a record,
 * its child elements named like the enum constants are the fields.
 */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends DefaultHandler {

	/** The field enum. */
	private final Class<E> fieldClass;

	/** The tag of records. */
	private final String recordTag;

	/** The records read so far. */
	private final List<Map<E, String>> records = new ArrayList<>();

	/** The record being read, or null outside records. */
	private Map<E, String> currentRecord;

	/** The field being read, or null. */
	private E currentField;

	/** The text of the current field. */
	private final StringBuilder currentText = new StringBuilder();

	/** Constructor. */
	public AbapTableDumpXmlHandler(Class<E> fieldClass, String recordTag) {
		this.fieldClass = fieldClass;
		this.recordTag = recordTag;
	}

	/** Returns the records read. */
	public List<Map<E, String>> getRecords() {
		return records;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = elementName(localName, qName);
		if (name.equals(recordTag)) {
			// A record tag starts a fresh map, so fields seen outside any record are ignored. The
			// EnumMap holds only the fields present in the dump; absent fields stay unmapped
			// rather than empty.
			currentRecord = new EnumMap<>(fieldClass);
			return;
		}
		if (currentRecord != null) {
			// An unknown child name sets the field to null, so its text is dropped. Starting any
			// child clears the buffer.
			currentField = findField(name);
			currentText.setLength(0);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] characters, int start, int length) {
		if (currentField != null) {
			// SAX may deliver the text of one element in several chunks, so it is collected until
			// the end tag.
			currentText.append(characters, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = elementName(localName, qName);
		if (name.equals(recordTag) && currentRecord != null) {
			records.add(currentRecord);
			currentRecord = null;
			currentField = null;
			return;
		}
		// Only the end tag of the field being read stores it. The value is trimmed, so
		// whitespace-only text becomes "".
		if (currentRecord != null && currentField != null && currentField.name().equals(name)) {
			currentRecord.put(currentField, currentText.toString().trim());
			currentField = null;
		}
	}

	/** Returns the element name (local name if namespaces are processed). */
	private static String elementName(String localName, String qName) {
		// Without namespace processing, parsers may pass an empty local name, so the qualified
		// name is used.
		if (localName == null || localName.isEmpty()) {
			return qName;
		}
		return localName;
	}

	/** Returns the field with the name, or null. */
	private E findField(String name) {
		for (E field : fieldClass.getEnumConstants()) {
			if (field.name().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
