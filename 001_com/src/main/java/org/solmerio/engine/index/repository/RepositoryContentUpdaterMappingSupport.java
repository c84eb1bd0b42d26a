package org.solmerio.engine.index.repository;

import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Maps the files of a repository to the languages they are analyzed in. */
public class RepositoryContentUpdaterMappingSupport {

	/**
	 * Returns the language of the element's extension if that language is configured for the project, else
	 * {@link ELanguage#TEXT}. The content is not inspected.
	 */
	public static ELanguage getLanguageFromElementName(Set<ELanguage> configuredLanguages, String elementName,
			String content) {
		ELanguage language = ELanguage.fromPath(elementName);
		if (configuredLanguages.contains(language)) {
			return language;
		}
		return ELanguage.TEXT;
	}
}
