package com.melnevo.core.migration;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Helpers for migrations of configuration XML. */
public class MigrationUtils {

	/**
	 * Returns the names of the languages of the first <code>languages</code> element of the document (an enum set
	 * is stored as comma-separated names, other collections as one element a language). Empty where the document
	 * has no such element.
	 */
	public static Set<String> getLanguages(Document document) {
		Set<String> languages = new LinkedHashSet<>();
		NodeList elements = document.getElementsByTagName("languages");
		if (elements.getLength() == 0) {
			return languages;
		}
		// The text is split on commas and whitespace, so both "A,B" and one element per language
		// give A and B. Only the first languages element counts.
		for (String language : elements.item(0).getTextContent().split("[,\\s]+")) {
			if (!language.isEmpty()) {
				languages.add(language);
			}
		}
		return languages;
	}
}
