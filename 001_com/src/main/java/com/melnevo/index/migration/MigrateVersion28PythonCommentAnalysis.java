package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.OptionReplacement;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.solmerio.engine.index.configuration.analyses.CommentAnalysisConfiguration;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * If a project is analyzed with Python, the Python comment analysis is moved
 * into the comment analysis configuration: - If a comment analysis is already
 * part of the configuration: Extend its pattern option with the Python pattern
 * -If that's not the case: create a comment analysis group with the severity
 * and pattern derived from the Python comment analysis options
 */
public final class MigrateVersion28PythonCommentAnalysis implements IXmlMigrator {

	/** Migrates the Python comment analysis group of the configuration. */
	private static class PythonCommentConfigMigrator extends ConfigurationMigrationBase {

		/** {@link AnalysisGroup#name} of Python comment analysis. */
		private static final String PYTHON_COMMENT_ANALYSIS_GROUP_NAME = "Python Comment completeness";

		/** {@link OptionBase#name} tag for Python option. */
		private static final String SEVERITY_KEY = "Python comment completeness";

		/** {@link OptionBase#key} tag for comments on classes option. */
		private static final String CLASS_COMMENT_OPTION = "Classes must be documented";

		/** {@link OptionBase#key} tag for comments on method patterns option. */
		private static final String METHOD_COMMENT_OPTION = "Methods must be documented";

		/** Name of an options entry element. */
		private static final String ENTRY_ELEMENT = "entry";

		/** Name of a string element. */
		private static final String STRING_ELEMENT = "string";

		/**
		 * Migrates xml document into supported one. If Python comment analysis is
		 * present: Add information to another comment analysis group or add new group.
		 * Deletes the now obsolete Python comment analysis option group if a configured
		 * Python comment analysis could be found. Does nothing if there isn't such a
		 * group to begin with.
		 *
		 * @param document xml document to be migrated
		 * @throws MigrationException if migration failed
		 */
		@Override
		public void migrate(Document document) throws MigrationException {
			// All analysis groups are loaded once and reused for the lookup of both the Python
			// group and the general comment group.
			List<Element> groupElements = XMLUtils
					.elementNodes(document.getElementsByTagName(AnalysisGroup.class.getName()));

			Element pythonGroupElement = XMLUtils.getElementByChildContent(groupElements, "name",
					PYTHON_COMMENT_ANALYSIS_GROUP_NAME);

			// Without a Python comment group there is nothing to migrate and the document stays
			// unchanged.
			if (pythonGroupElement == null) {
				return;
			}

			Element previousOptions = getOptionsElement(pythonGroupElement, PYTHON_COMMENT_ANALYSIS_GROUP_NAME);
			CCSMAssert.isNotNull(previousOptions, "Options group missing for python comment analysis");

			Map<String, String> config = new HashMap<>();

			// Missing options fall back to defaults: severity "yellow", and both class and method
			// comments required.
			extractOptionIntoMap(previousOptions, config, SEVERITY_KEY, EFindingEnablement.YELLOW.name().toLowerCase());
			extractOptionIntoMap(previousOptions, config, CLASS_COMMENT_OPTION, Boolean.toString(true));
			extractOptionIntoMap(previousOptions, config, METHOD_COMMENT_OPTION, Boolean.toString(true));

			String pythonPattern = CommentAnalysisConfiguration.createPythonSelector(
					Boolean.parseBoolean(config.get(CLASS_COMMENT_OPTION)),
					Boolean.parseBoolean(config.get(METHOD_COMMENT_OPTION)));

			// If a general comment group already exists, its selector is extended instead of
			// adding a second group.
			Element commentAnalysis = XMLUtils.getElementByChildContent(groupElements, "name",
					"Comment completeness");
			if (commentAnalysis == null) {
				// The new group is appended to the Python group's parent so it sits in the same
				// list of analysis groups.
				createCommentConfiguration(XMLUtils.getAncestor(pythonGroupElement, 1), pythonPattern,
						config.get(SEVERITY_KEY));
			} else {
				ChangeExistingCommentAnalysisSelector changeExistingPattern = new ChangeExistingCommentAnalysisSelector(
						pythonPattern);

				changeExistingPattern.migrate(document);
			}

			// Removed last because the group's options were still needed above.
			XMLUtils.removeElement(pythonGroupElement);
		}

		/** Store option if it is configured. Uses the default value if given. */
		private void extractOptionIntoMap(Element previousOptions, Map<String, String> targetMap, String key,
				String defaultValue) {
			// A missing option yields null and is replaced by the default; with a null default the
			// key stays absent from the map.
			String value = getEntryValue(getEntryElement(previousOptions, key));
			if (value != null) {
				targetMap.put(key, value);
			} else if (defaultValue != null) {
				targetMap.put(key, defaultValue);
			}
		}

		/** Creates the new comment group configuration with given selector. */
		private static void createCommentConfiguration(Element parent, String pattern, String severity) {
			// A null parent would mean the Python group had no parent element, leaving no list to
			// append the new group to.
			CCSMAssert.isNotNull(parent, "Parameter 'parent' of method createCommentConfiguration must nut be null");
			Element commentCompletenessGroup = XMLUtils.appendChild(parent, ANALYSIS_GROUP_ELEMENT_NAME);

			Element optionsElement = XMLUtils.appendChild(commentCompletenessGroup, "options");
			// Marks the options as a linked-hash-map so the serializer keeps entry order.
			optionsElement.setAttribute("class", "linked-hash-map");

			createStringOptionsEntry(optionsElement, "Interface comment completeness", severity);
			createStringOptionsEntry(optionsElement, "Required interface comments", pattern);

			XMLUtils.appendChild(commentCompletenessGroup, "name", "Comment completeness");
		}

		/** Appends a single String option entry to given options XML element. */
		private static void createStringOptionsEntry(Element optionsElement, String key, String value) {
			Element entry = XMLUtils.appendChild(optionsElement, ENTRY_ELEMENT);
			// The first string is the option key and the second its value, matching the entry
			// layout read elsewhere.
			XMLUtils.appendChild(entry, STRING_ELEMENT, key);
			XMLUtils.appendChild(entry, STRING_ELEMENT, value);
		}

	}

	/**
	 * A replacement for the old pattern with the new one including the Python
	 * comment analysis pattern.
	 */
	private static class ChangeExistingCommentAnalysisSelector extends OptionReplacement {

		/** Python comment analysis pattern to replace old pattern with. */
		private String pythonCommentSelector;

		/** Simple constructor. */
		public ChangeExistingCommentAnalysisSelector(String pythonCommentPattern) {
			// The option keeps both its name and its group; only its value changes.
			super("Required interface comments", "Comment completeness",
					"Required interface comments", "Comment completeness");

			pythonCommentSelector = pythonCommentPattern;
		}

		/**
		 * In addition to removing the old option, combine its pattern with the Python
		 * comment pattern for the new option.
		 *
		 * @param document the configuration document to migrate
		 *
		 */
		@Override
		public Pair<String, Element> removeOld(Document document) throws MigrationException {
			Pair<String, Element> previous = super.removeOld(document);
			// Fails if the existing comment group lacks the selector option, since there would be
			// nothing to combine with.
			CCSMAssert.isNotNull(previous, "AnalysisGroup must contain option 'Required interface comments'");

			// concatenate old and Python pattern for combined new pattern
			StringBuilder newPattern = new StringBuilder();
			// For example, old "A" and Python "B" give "(A) | (B)"; the parentheses keep each
			// selector's precedence intact.
			newPattern.append("(").append(previous.getFirst()).append(") | (").append(pythonCommentSelector)
					.append(")");

			previous = new Pair<>(newPattern.toString(), previous.getSecond());
			return previous;
		}
	}

	/**
	 * Migrates the xml, provided that a Python comment analysis is initialized.
	 * 
	 * @throws MigrationException if migration failed
	 */
	@Override
	public String migrate(String xml) throws MigrationException {
		try {
			Document document = XMLUtils.parse(new InputSource(new StringReader(xml)));

			if (!isLanguagePresent(document, ELanguage.PYTHON)) {
				// The input string is returned unchanged, without a parse and print round trip,
				// when Python is not used.
				return xml;
			}

			PythonCommentConfigMigrator migratePythonConfiguration = new PythonCommentConfigMigrator();
			migratePythonConfiguration.migrate(document);

			return XMLUtils.print(document);
		} catch (SAXException | IOException | TransformerException e) {
			throw new MigrationException("Migration failed: " + e.getMessage(), e);
		}
	}

	/** Returns whether the given language is used in the document or not */
	private static boolean isLanguagePresent(Document document, ELanguage language) {
		List<Element> languageElements = XMLUtils
				.elementNodes(document.getElementsByTagName(ELanguage.class.getName()));

		// Assumes each language element has a text child; an empty element would throw here.
		if (languageElements.stream().anyMatch(l -> language.name().equals(l.getFirstChild().getNodeValue()))) {
			return true;
		}

		// Older configurations store languages as plain "languages" elements, so those are checked
		// as a fallback.
		List<Element> outdatedLanguageElements = XMLUtils.elementNodes(document.getElementsByTagName("languages"));
		return outdatedLanguageElements.stream().anyMatch(l -> language.name().equals(l.getTextContent()));
	}
}
