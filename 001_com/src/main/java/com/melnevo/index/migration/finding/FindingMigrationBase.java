package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for migrating finding/option options
 * 
 * @param <T>
 *            the type of the value of the old/new finding/option entry
 */
public abstract class FindingMigrationBase<T> extends ConfigurationMigrationBase {

	/**
	 * Order matters: old entries are removed first, so an old and new entry with the same name and
	 * group do not collide, and the intermediate action runs before createNew sees the document.
	 */
	public void migrate(Document document) throws MigrationException {
		Pair<T, Element> oldData = removeOld(document);
		// A null result means nothing is migrated at all, and createNew is skipped entirely.
		if (oldData != null) {
			intermediateActionOnOldEntriesFound(document);
			createNew(document, oldData.getFirst(), oldData.getSecond());

		} else {
			intermediateActionOnOldEntriesNotFound(document);
		}
	}

	/**
	 * Removes entries with the old name from the given configuration.
	 * 
	 * @param document
	 * @return the value of the old entry and the quality indicator element of the corresponding analysis group, or
	 *         <code>null</code> if nothing is to be migrated
	 */
	public abstract Pair<T, Element> removeOld(Document document) throws MigrationException;

	/**
	 * Creates a new entry with the new name in the given configuration.
	 * 
	 * @param document
	 * @param value
	 *            the value of the old entry
	 * @param newQualityIndicatorElement
	 *            the new quality indicator element to add the new analysis group to, if necessary
	 */
	protected abstract void createNew(Document document, T value, Element newQualityIndicatorElement) throws MigrationException;

	/**
	 * Optional implementation to perform an action (e.g. delete additional old options) after old entries have been
	 * found and removed in the document and before {@link #createNew(Document, Object, Element)} is called. Throw a
	 * {@link MigrationException} if the intermediate action could not be performed successfully.
	 */
	protected void intermediateActionOnOldEntriesFound(Document document) throws MigrationException {
		// optional
	}

	/**
	 * Optional implementation to perform an action (e.g. delete additional old options) if no old entries to migrate
	 * have been found in the document. Throw a {@link MigrationException} if the intermediate action could not be
	 * performed successfully.
	 */
	protected void intermediateActionOnOldEntriesNotFound(Document document) throws MigrationException {
		// optional
	}

	/**
	 * Returns the quality indicator enclosing the given analysis group.
	 * 
	 * @param group
	 *            the name of the analysis group
	 * @throws MigrationException
	 *             if there is no quality indicator element around the analysis group
	 */
	protected Element getQualityIndicator(Element groupElement, String group) throws MigrationException {
		// the quality indicator is the grandparent of the analysis group
		Element qualityIndicatorElement = XMLUtils.getAncestor(groupElement, 2);
		// Guards against an analysis group located fewer than two levels deep, for example
		// directly under the root.
		if (qualityIndicatorElement == null) {
			throw new MigrationException("Analysis group has no ancestor quality indicator: " + group);
		}
		return qualityIndicatorElement;
	}

	/**
	 * Sets the entry value using {@link #formatValue(Object)} on the value.
	 */
	protected void setFormattedEntryValue(Element entryElement, T value) {
		setEntryValue(entryElement, formatValue(value));
	}

	/**
	 * Gets or creates the analysis group for a finding or an option.
	 * 
	 * @param group
	 *            the name of the analysis group
	 * @param newQualityIndicatorElement
	 *            the new quality indicator element to add the new analysis group to, if necessary
	 */
	protected Element getOrCreateAnalysisGroupOptions(Document document, String group,
			Element newQualityIndicatorElement) throws MigrationException {
		List<Element> groupElements = XMLUtils
				.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));
		Element groupElement = XMLUtils.getElementByChildContent(groupElements, "name", group);
		if (groupElement != null) {
			// An existing group is reused wherever it sits, so newQualityIndicatorElement is only
			// used when the group has to be created.
			return XMLUtils.getNamedChild(groupElement, "options");
		}

		Element groupsElement = XMLUtils.getNamedChild(newQualityIndicatorElement, "groups");
		// A null newQualityIndicatorElement is passed on to getNamedChild, so the outcome depends
		// on that helper, not on this check.
		if (groupsElement == null) {
			throw new MigrationException("Invalid analysis group element for: " + group);
		}

		// the elements are appended to their parents in this order: options before name
		groupElement = XMLUtils.appendChild(groupsElement, ANALYSIS_GROUP_ELEMENT_NAME);
		Element optionsElement = XMLUtils.appendChild(groupElement, "options");
		// The class attribute marks the options map type so the deserializer reads an ordered map.
		optionsElement.setAttribute("class", "linked-hash-map");
		XMLUtils.appendChild(groupElement, "name", group);
		return optionsElement;
	}

	/** Formats the value to create a string. */
	protected String formatValue(T value) {
		// Throws on a null value; subclasses may change the textual form of the value.
		return value.toString();
	}

	/**
	 * Creates a new finding/option entry
	 * 
	 * @param document
	 *            the configuration document
	 * @param name
	 *            the name of the finding/option
	 */
	protected Element createFormattedEntry(Document document, String name, T value) {
		return createEntry(document, name, formatValue(value));
	}
}
