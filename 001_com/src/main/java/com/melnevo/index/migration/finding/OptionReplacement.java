package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Relocates an old finding/option to a new group or changes the name and retains the value, unless a new value is
 * given.
 */
public class OptionReplacement extends FindingMigrationBase<String> {

	private String oldName;
	private String oldGroup;
	private String newName;
	private String newGroup;
	private String newValue;

	/**
	 * @param oldName       The name of the old option.
	 * @param oldGroup      The group name of the old option.
	 * @param newName       The name of the new option.
	 * @param newGroup      The group name of the new option.
	 */
	public OptionReplacement(String oldName, String oldGroup, String newName, String newGroup) {
		this(oldName, oldGroup, newName, newGroup, null);
	}

	/**
	 * @param oldName       The name of the old option.
	 * @param oldGroup      The group name of the old option.
	 * @param newName       The name of the new option.
	 * @param newGroup      The group name of the new option.
	 * @param newValue      The value of the new option. If <code>null</code>,
	 *                      the value of the old option will be simply copied.
	 */
	public OptionReplacement(String oldName, String oldGroup, String newName, String newGroup, String newValue) {
		this.oldName = oldName;
		this.oldGroup = oldGroup;
		this.newName = newName;
		this.newGroup = newGroup;
		this.newValue = newValue;
	}

	@Override
	public Pair<String, Element> removeOld(Document document) throws MigrationException {
		// get the analysis group of the option
		List<Element> groupElements = XMLUtils
				.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));
		Element groupElement = XMLUtils.getElementByChildContent(groupElements, "name", oldGroup);
		if (groupElement == null) {
			return null;
		}

		Element optionsElement = getOptionsElement(groupElement, oldGroup);
		Element oldElement = getEntryElement(optionsElement, oldName);
		if (oldElement == null) {
			return null;
		}

		// The value may be null if the entry has none; that null is then passed on to formatValue,
		// unless newValue is set.
		String oldValue = getEntryValue(oldElement);

		// Resolved before the group is removed, because the ancestor lookup needs the group to
		// still be attached.
		Element newQualityIndicatorElement = getQualityIndicator(groupElement, oldGroup);

		XMLUtils.removeElement(oldElement);
		if (XMLUtils.getNamedChild(optionsElement, "entry") == null) {
			XMLUtils.removeElement(groupElement);
		}
		return new Pair<>(oldValue, newQualityIndicatorElement);
	}

	@Override
	protected void createNew(Document document, String value, Element newQualityIndicatorElement)
			throws MigrationException {
		Element optionsElement = getOrCreateAnalysisGroupOptions(document, newGroup, newQualityIndicatorElement);

		Element entryElement = getEntryElement(optionsElement, newName);
		if (newValue != null) {
			// A fixed newValue overrides the old value, but the old entry must still exist for
			// createNew to run.
			value = newValue;
		}
		if (entryElement == null) {
			entryElement = createFormattedEntry(document, newName, value);
			optionsElement.appendChild(entryElement);
		} else {
			// An existing entry with the new name is overwritten unconditionally, unlike findings,
			// which are only ever raised.
			setFormattedEntryValue(entryElement, value);
		}
	}
}
