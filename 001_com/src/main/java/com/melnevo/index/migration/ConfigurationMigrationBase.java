package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for migrations of connector configurations.
 */
public abstract class ConfigurationMigrationBase implements IXmlMigration {

	protected static final String OPTIONS_ELEMENT_NAME = "options";
	protected static final String STRING_ELEMENT_NAME = "string";
	protected static final String NAME_ELEMENT_NAME = "name";
	protected static final String ENTRY_ELEMENT_NAME = "entry";
	/**
	 * Elements for analysis groups are named after the fully qualified class name.
	 */
	protected static final String ANALYSIS_GROUP_ELEMENT_NAME = AnalysisGroup.class.getName();
	protected static final String GROUPS_ELEMENT_NAME = "groups";
	protected static final String CLASS_ATTRIBUTE_NAME = "class";
	protected static final String LINKED_HASH_MAP_VALUE = "linked-hash-map";

	/** Checks whether a connector includes source files with a given ending */
	protected static boolean includesSourceFiles(
			Element optionsElement,
			String fileEnding) {
		// Returns false when the connector has no included file names entry.
		Element entryElement = getEntryElement(optionsElement, "Included file names");
		if (entryElement == null) {
			return false;
		}
		String value = getEntryValue(entryElement);
		// Splits the value on commas and whitespace, so "*.java, *.xml" yields "*.java" and
		// "*.xml". A missing value element makes getEntryValue return null, and split then throws.
		return Stream.of(value.split("[,\\s\\n]+"))
				.anyMatch(s -> s.endsWith(fileEnding));
	}

	/**
	 * Returns the options element for the given connector element or analysis group
	 * element
	 */
	protected Element getOptionsElement(
			Element parentElement,
			String parentName)
			throws MigrationException {
		// Throws instead of returning null, so callers never receive a missing options element.
		Element optionsElement = XMLUtils.getNamedChild(parentElement, OPTIONS_ELEMENT_NAME);
		if (optionsElement == null) {
			throw new MigrationException("Invalid options element for: " + parentName);
		}
		return optionsElement;
	}

	/** Returns the entry element with the given name or null if none is found */
	protected static Element getEntryElement(
			Element optionsElement,
			String name) {
		List<Element> entryElements = XMLUtils.getNamedChildren(optionsElement, ENTRY_ELEMENT_NAME);
		for (Element entryElement : entryElements) {
			Element nameElement = XMLUtils.getNamedChild(entryElement, STRING_ELEMENT_NAME);
			// Entries without a name element are skipped.
			if (nameElement != null && nameElement.getTextContent().equals(name)) {
				return entryElement;
			}
		}
		return null;
	}

	/** Returns the text content of the given entry element */
	protected static String getEntryValue(Element entryElement) {
		Element valueElement = getValueElement(entryElement);
		if (valueElement != null) {
			return valueElement.getTextContent();
		}
		return null;
	}

	/** Returns the value element of the given entry element or null if not present */
	protected static Element getValueElement(Element entryElement) {
		// In an entry, the first string child is the name and the last one is the value. An entry
		// with a single string child therefore returns the name element here.
		return XMLUtils.getLastNamedChild(entryElement, STRING_ELEMENT_NAME);
	}

	/** Sets a new content of the given entry element */
	protected void setEntryValue(Element entryElement, String value) {
		Element valueElement = getValueElement(entryElement);
		// Does nothing when the entry has no string child.
		if (valueElement != null) {
			valueElement.setTextContent(value);
		}
	}

	/** Renames the given entry element to a new name */
	protected void renameEntry(Element entryElement, String newName) {
		Element nameElement = XMLUtils.getNamedChild(entryElement, STRING_ELEMENT_NAME);
		if (nameElement != null) {
			nameElement.setTextContent(newName);
		}
	}

	/**
	 * Creates an entry node in the given document with the given name and value.
	 */
	protected Element createEntry(
			Document document,
			String name,
			String value) {
		// Child order matters: the name string has to come first, the value string second.
		Element entryElement = document.createElement("entry");
		appendStringElement(entryElement, name);
		appendStringElement(entryElement, value);
		return entryElement;
	}

	/** Appends an element with the given content to the given parent */
	private static void appendStringElement(
			Element element,
			String content) {
		XMLUtils.appendChild(element, STRING_ELEMENT_NAME, content);
	}
}
