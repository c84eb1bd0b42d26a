package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replaces (possibly multiple) old finding(s) by a list of new finding(s).
 *
 * <p>
 * The enabled state is computed as follows (see also {@link EnablementPriorityComparator}):
 * <ul>
 * <li>The highest enablement of all old findings is determined.</li>
 * <li>New findings which do not exist as entries yet are created with this enablement.</li>
 * <li>Existing new findings with a lower enablement are raised to this enablement.</li>
 * <li>{@link EFindingEnablement#OFF} for ALL old findings => No new findings are created or changed.</li>
 * </ul>
 * Old finding entries with an unparseable enablement are treated as {@link EFindingEnablement#OFF}.
 * </p>
 */
public class FindingReplacement extends FindingMigrationBase<EFindingEnablement> {

	private final List<FindingMigrationDescription> oldFindings;
	private final List<FindingMigrationDescription> newFindings;
	private final List<OptionReplacement> optionReplacements;

	/**
	 * @param oldFindingName   The name of the old finding.
	 * @param oldFindingGroup  The group name of the old finding.
	 * @param newFindingName   The name of the new finding.
	 * @param newFindingGroup  The group name of the new finding.
	 * @param optionReplacements Replacement operations for options. They are executed if an old finding was
	 *                         enabled. Else, only the old option elements are deleted.
	 */
	public FindingReplacement(String oldFindingName, String oldFindingGroup, String newFindingName, String newFindingGroup,
			OptionReplacement... optionReplacements) {
		this(Arrays.asList(new FindingMigrationDescription(oldFindingName, oldFindingGroup)),
				Arrays.asList(new FindingMigrationDescription(newFindingName, newFindingGroup)), optionReplacements);
	}

	/**
	 * @param oldFinding   The description of the old finding.
	 * @param newFinding   The description of the new finding.
	 * @param optionReplacements Replacement operations for options. They are executed if an old finding was
	 *                         enabled. Else, only the old option elements are deleted.
	 */
	public FindingReplacement(FindingMigrationDescription oldFinding, FindingMigrationDescription newFinding,
			OptionReplacement... optionReplacements) {
		this(Arrays.asList(oldFinding), Arrays.asList(newFinding), optionReplacements);
	}

	/**
	 * @param oldFindings  The old findings to migrate.
	 * @param newFindings  The new findings to migrate to.
	 * @param optionReplacements Replacement operations for options. They are executed if an old finding was
	 *                         enabled. Else, only the old option elements are deleted.
	 */
	public FindingReplacement(List<FindingMigrationDescription> oldFindings, List<FindingMigrationDescription> newFindings,
			OptionReplacement... optionReplacements) {
		this.oldFindings = oldFindings;
		this.newFindings = newFindings;
		this.optionReplacements = Arrays.asList(optionReplacements);
	}

	@Override
	protected void intermediateActionOnOldEntriesFound(Document document) throws MigrationException {
		// Option replacements are migrated only when some old finding was enabled, i.e. not OFF.
		for (OptionReplacement optionReplacement : optionReplacements) {
			optionReplacement.migrate(document);
		}
	}

	@Override
	protected void intermediateActionOnOldEntriesNotFound(Document document) throws MigrationException {
		// With every old finding OFF or absent, the old options are only deleted and no new
		// options are created.
		for (OptionReplacement optionReplacement : optionReplacements) {
			optionReplacement.removeOld(document);
		}
	}

	@Override
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		// Starting from OFF means the result stays OFF, and null is returned, unless an old entry
		// ranks higher.
		EFindingEnablement newEnablement = EFindingEnablement.OFF;
		Element newQualityIndicatorElement = null;

		List<Element> groupElements = XMLUtils
				.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));

		for (FindingMigrationDescription oldFinding : oldFindings) {
			// get the analysis group of the finding
			Element groupElement = XMLUtils.getElementByChildContent(groupElements, "name", oldFinding.getGroup());
			if (groupElement == null) {
				continue;
			}

			Element optionsElement = getOptionsElement(groupElement, oldFinding.getGroup());
			Element oldElement = getEntryElement(optionsElement, oldFinding.getName());
			if (oldElement == null) {
				continue;
			}

			newEnablement = determineNewEnablement(newEnablement, oldElement);

			// When several old findings exist, the quality indicator of the last one processed is
			// used for newly created groups.
			newQualityIndicatorElement = getQualityIndicator(groupElement, oldFinding.getGroup());

			XMLUtils.removeElement(oldElement);
			// An analysis group left without entries is dropped together with its options.
			if (XMLUtils.getNamedChild(optionsElement, "entry") == null) {
				XMLUtils.removeElement(groupElement);
			}
		}

		// OFF and not-found are treated the same; matched OFF entries are still removed.
		if (newEnablement == EFindingEnablement.OFF) {
			return null;
		}

		return new Pair<>(newEnablement, newQualityIndicatorElement);
	}

	/** Returns the enablement of the old finding if it is higher than the current one. */
	private EFindingEnablement determineNewEnablement(EFindingEnablement currentEnablement, Element findingElement) {
		EFindingEnablement oldEnablement = getFindingEnablement(findingElement);
		// Keeps the maximum across old findings; for example AUTO then YELLOW then OFF gives
		// YELLOW.
		if (EnablementPriorityComparator.INSTANCE.compare(currentEnablement, oldEnablement) < 0) {
			return oldEnablement;
		}
		return currentEnablement;
	}

	@Override
	protected void createNew(Document document, EFindingEnablement newEnablement, Element newQualityIndicatorElement)
			throws MigrationException {
		for (FindingMigrationDescription newFinding : newFindings) {
			Element optionsElement = getOrCreateAnalysisGroupOptions(document, newFinding.getGroup(),
					newQualityIndicatorElement);
			Element findingElement = getEntryElement(optionsElement, newFinding.getName());
			if (findingElement == null) {
				findingElement = createFormattedEntry(document, newFinding.getName(), newEnablement);
				optionsElement.appendChild(findingElement);
			} else {
				// Existing new findings are only ever raised, never lowered; for example RED stays
				// RED when YELLOW is migrated.
				enableFindingIfHigherPriority(findingElement, newEnablement);
			}
		}
	}

	/** Sets the new enablement on the finding if it has higher priority than the finding's current enablement. */
	private void enableFindingIfHigherPriority(Element findingElement, EFindingEnablement newEnablement) {
		if (EnablementPriorityComparator.INSTANCE.compare(newEnablement, getFindingEnablement(findingElement)) > 0) {
			setFormattedEntryValue(findingElement, newEnablement);
		}
	}

	/**
	 * Returns the enablement of the finding or {@link EFindingEnablement#OFF} if it has no value or the value is not
	 * a valid enablement.
	 */
	private EFindingEnablement getFindingEnablement(Element findingElement) {
		String value = getEntryValue(findingElement);
		if (value != null) {
			// Matching ignores case because formatValue writes values such as "Red". An unknown
			// value falls back to OFF.
			EFindingEnablement enablement = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, value);
			if (enablement != null) {
				return enablement;
			}
		}
		return EFindingEnablement.OFF;
	}

	/**
	 * RED becomes "Red", matching the capitalized form stored in configurations.
	 */
	@Override
	protected String formatValue(EFindingEnablement value) {
		// all values start with a capital letter
		return StringUtils.capitalize(value.toString().toLowerCase());
	}
}
