package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.cqse.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Template for a class that parses an XML-format, database-like dump of an ABAP table. */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

	/** XML as text. */
	private String content;

	/** The current XML element being processed. */
	private Map<E, String> currentRecord;

	/**
	 * Enum class of the field tags, handed to the SAX handler so element names can be mapped to
	 * constants of E.
	 */
	private Class<E> clazz;

	/**
	 * Set the XML content string.
	 */
	public AbapExportXmlTableReaderBase(String content, Class<E> clazz) {
		// Remove characters that are illegal in XML.
		this.content = XMLUtils.fixIllegalXmlChars(content);
		this.clazz = clazz;
	}

	/**
	 * Parse the XML content and process the records.
	 */
	protected void readRecords() throws GitBridgeException {
		// The handler is told which tag closes one record; every child tag of that record becomes
		// a field of the map.
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(clazz, getRecordElement().name());
		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse content.", e);
		}

		// Records are handed to processRecord one at a time through currentRecord, so getChildText
		// only reflects the record currently being processed.
		for (Map<E, String> record : handler.getRecords()) {
			currentRecord = record;
			processRecord();
		}
	}

	/** Return the element representing one record. */
	protected abstract E getRecordElement();

	/**
	 * Process one record. The current content of the record is accessible with {@link #getChildText(Enum)}.
	 */
	protected abstract void processRecord() throws GitBridgeException;

	/** Extract the element name of the given ABAP object. */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField) {
		String objectName = getChildText(objectNameField);
		// valueOf throws IllegalArgumentException for a type name that is not a constant of
		// EAbapObjectType, and fails as well when the field is absent.
		EAbapObjectType objectType = EAbapObjectType.valueOf(getChildText(objectTypeField));
		return new UniqueAbapElementName(objectName, objectType);
	}

	/**
	 * Extract the element name with a separate field for the DDIC object type. Falls back to the object type field if
	 * the DDIC type is empty.
	 */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField, E ddicTypeField) {
		String ddicTypeName = getChildText(ddicTypeField);
		// An absent or empty DDIC type means the element is not a dictionary object, so the
		// generic object type decides.
		if (StringUtils.isEmpty(ddicTypeName)) {
			return readElementName(objectNameField, objectTypeField);
		}
		EAbapObjectType ddicType = EAbapObjectType.valueOf(ddicTypeName);
		String objectName = getChildText(objectNameField);
		return new UniqueAbapElementName(objectName, ddicType);
	}

	/** Find the text of a child element. */
	protected String getChildText(E field) {
		// Returns null when the record has no such child tag.
		return currentRecord.get(field);
	}

	/**
	 * Build an instant from the given date and time fields, or null if they cannot be parsed.
	 */
	protected Instant readDateAndTime(E dateField, E timeField, ZoneId sapTimeZone) {
		try {
			// A ParseException yields null rather than failing the whole record, so callers must
			// handle a missing timestamp.
			return AbapUtils.buildUpdateDate(getChildText(dateField), getChildText(timeField),
					TimeZone.getTimeZone(sapTimeZone)).toInstant();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Reads an ABAP flag: "X" (surrounding whitespace ignored) or a case-insensitive "true" gives
	 * true, any other text gives false, and only a missing field yields the default.
	 */
	protected boolean readBoolean(E field, boolean defaultForNull) {
		String valueStr = getChildText(field);
		if (valueStr == null) {
			return defaultForNull;
		}

		valueStr = valueStr.trim();

		if (valueStr.equals("X")) {
			return true;
		} else {
			return Boolean.parseBoolean(valueStr);
		}
	}

}
