package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MigrationUtils;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Relocates an old finding to a new group but retains the name. If the old
 * finding was enabled, the new finding is also enabled.
 */
public class FindingRelocation extends FindingReplacement {

	/**
	 * Name of the quality indicator that should receive the group; null keeps the one found in
	 * removeOld.
	 */
	private final String newGroupQualityIndicator;

	/** The languages which must all be affected by the migrated configuration */
	private final Set<String> affectedLanguages;

	/**
	 * @param oldFindingName       The name of the old finding.
	 * @param oldFindingGroup      The group name of the old finding.
	 * @param newFindingGroup      The new group name of the finding.
	 * @param newGroupQualityIndicator The quality indicator the new group should be moved to. If <code>null</code>,
	 *                             the group will not be moved.
	 * @param languages            The languages which must all be affected by the migrated configuration.
	 */
	public FindingRelocation(String oldFindingName, String oldFindingGroup, String newFindingGroup,
			String newGroupQualityIndicator, EnumSet<ELanguage> languages) {
		this(Arrays.asList(new FindingMigrationDescription(oldFindingName, oldFindingGroup)),
				Arrays.asList(new FindingMigrationDescription(oldFindingName, newFindingGroup)), newGroupQualityIndicator,
				languages);
	}

	/**
	 * @param oldFindings          The old findings to migrate.
	 * @param newFindings          The new findings to migrate to.
	 * @param newGroupQualityIndicator The quality indicator the new group should be moved to. If <code>null</code>,
	 *                             the group will not be moved.
	 * @param languages            The languages which must all be affected by the migrated configuration.
	 */
	public FindingRelocation(List<FindingMigrationDescription> oldFindings, List<FindingMigrationDescription> newFindings,
			String newGroupQualityIndicator, EnumSet<ELanguage> languages) {
		super(oldFindings, newFindings);
		this.newGroupQualityIndicator = newGroupQualityIndicator;
		affectedLanguages = new HashSet<>(CollectionUtils.map(languages, ELanguage::name));
	}

	@Override
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		Set<String> languages = MigrationUtils.getLanguages(document);
		// The relocation applies only if every language configured in the document is among the
		// affected ones. Otherwise null is returned before anything is removed, so the old entries
		// stay.
		if (!affectedLanguages.containsAll(languages)) {
			return null;
		}

		Pair<EFindingEnablement, Element> pair = super.removeOld(document);
		if (pair == null) {
			return null;
		}

		if (newGroupQualityIndicator != null) {
			// Quality indicators are stored as elements whose tag is the fully qualified class
			// name.
			NodeList indicators = document.getElementsByTagName(QualityIndicator.class.getName());
			for (int i = 0; i < indicators.getLength(); i++) {
				Element indicator = (Element) indicators.item(i);
				String name = XMLUtils.getNamedChildContent(indicator, "name");
				// If several indicators share the name, the last match wins. An indicator without
				// a name child would throw here.
				if (name.equals(newGroupQualityIndicator)) {
					pair.setSecond(indicator);
				}
			}
		}

		return pair;
	}
}
