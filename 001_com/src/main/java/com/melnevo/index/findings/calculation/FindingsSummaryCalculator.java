package com.melnevo.index.findings.calculation;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Logic for calculating findings-summary of finding lists.
 */
public class FindingsSummaryCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Mapping of TrackedFindings (identified by category and group name) to finding
	 * counts.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts = new TwoDimHashMap<>();

	/**
	 * Mapping of TrackedFindings (identified by group and finding type name) to
	 * finding counts.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts = new TwoDimHashMap<>();

	/**
	 * Creates a summary of current findings.
	 *
	 * @param findings                          List of to-be-summarized findings.
	 * @param reportCategoriesWithoutFindings   If {@code true}, the returned
	 *                                          summary will contain categories
	 *                                          without any findings.
	 * @param serviceInfo                       Service information used to
	 *                                          create the calculation info.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, ISolmeRioServiceInfo serviceInfo) throws StorageException {

		return FindingsSummaryCalculator.createFindingsSummary(findings, reportCategoriesWithoutFindings,
				new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Creates a summary of current findings.
	 *
	 * @param findings                          List of to-be-summarized findings.
	 * @param reportCategoriesWithoutFindings   If {@code true}, the returned
	 *                                          summary will contain categories
	 *                                          without any findings.
	 * @param calculationInfo
	 *            Cached calculation info.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) throws StorageException {

		// A fresh calculator per call keeps the count maps from mixing between summaries.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();
		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}
		// Configured indicators are added after counting so only groups still without counts
		// receive an empty entry.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}
		return calculator.createFindingsSummaryList();
	}

	/** Compute group and type counts for the given finding. */
	private void computeFindingCounts(TrackedFinding finding) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		// The group map is keyed by category then group, the type map by group then type id; the
		// same group name under two categories shares one set of type counts.
		if (!findingGroupCounts.containsKey(category, group)) {
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}
		if (!findingTypeIdCounts.containsKey(group, typeId)) {
			findingTypeIdCounts.putValue(group, typeId, new CounterSet<>());
		}

		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(group, typeId);

		ETrafficLightColor assessment = finding.getAssessment();
		// Other assessments are logged but still counted, so they add to totals while not to the
		// RED count.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			LOGGER.error("Found invalid assessment '" + assessment + "', only YELLOW and RED are supported.");
		}
		groupCount.inc(assessment);
		typeIdCount.inc(assessment);
	}

	/**
	 * Adds additional quality indicators which are configured in the active analysis
	 * profile, but don't have currently findings.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo) throws StorageException {

		String projectName = calculationInfo.getProjectName();
		IndexLayer indexLayer = calculationInfo.getIndexLayer();

		try {
			AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName,
					indexLayer);
			// The profile comes from the project configuration's profile name, while the quality
			// indicators below look the name up again through ProjectConfigurationUtils.
			AnalysisProfile analysisProfile = analysisProfileIndex
					.getValue(projectConfiguration.getAnalysisProfileName());
			ConfigurationTemplate configurationTemplate = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
					indexLayer.openGlobalStorageSystem());
			List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils
					.getConfiguredQualityIndicators(indexLayer, ProjectConfigurationUtils
							.getAnalysisProfileNameForProject(projectName, indexLayer));

			populateConfiguredQualityIndicatorToFindingsSummary(qualityIndicators, configurationTemplate);
		} catch (ProjectConfigurationException e) {
			// Configuration errors are rethrown as StorageException so callers handle a single
			// checked exception type.
			throw new StorageException(e);
		}
	}

	/**
	 * Adds empty group counts for the groups of the given {@link QualityIndicator}s
	 * that contain finding descriptors and have no counts yet.
	 */
	private void populateConfiguredQualityIndicatorToFindingsSummary(Collection<QualityIndicator> qualityIndicators,
			ConfigurationTemplate configurationTemplate) {
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			String category = qualityIndicator.getName();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				String group = analysisGroup.getName();
				// Groups whose descriptor holds no finding descriptor cannot produce findings and
				// are left out of the summary.
				if (hasFindingDescriptor(configurationTemplate.getAnalysisGroup(group))) {
					// Existing counts are kept; only missing category/group pairs receive an empty
					// counter, which yields totals of zero.
					if (!findingGroupCounts.containsKey(category, group)) {
						findingGroupCounts.putValue(category, group, new CounterSet<>());
					}
				}
			}
		}
	}

	/**
	 * Returns {@code true}, if the given {@link AnalysisGroupDescriptor} contains a
	 * {@link FindingDescriptor}.
	 */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			// One finding descriptor is enough, so the scan stops at the first match.
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/** Create the {@link FindingsSummaryCategoryInfo}s from the current group and type counts. */
	private List<FindingsSummaryCategoryInfo> createFindingsSummaryList() {
		List<FindingsSummaryCategoryInfo> result = new ArrayList<>();

		// Categories, groups and type ids are sorted so output order does not depend on hash map
		// iteration.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);

			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);
				// The group info carries the total across all assessments and the RED count
				// separately; YELLOW is the difference when only RED and YELLOW occur, e.g. total
				// 5 with 2 RED gives 3 YELLOW.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));

				// Type ids are looked up by group name only, so a group that got only an empty
				// entry from configuration lists no type ids.
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter = findingTypeIdCounts.getValue(group, typeId);
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeId,
							detailedTypesCounter.getTotal(), detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}
				categoryInfo.addGroupInfo(groupInfo);
			}
			result.add(categoryInfo);
		}

		return result;
	}
}
