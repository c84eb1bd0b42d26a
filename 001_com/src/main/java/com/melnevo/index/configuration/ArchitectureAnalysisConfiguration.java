/*
 * Sets up architecture conformance analysis for a project: the stores it needs, the triggers that
 * fill them and the two finding types it reports. configureProject creates the indexes first, then
 * the dependency and architecture triggers, then the metric triggers, and finally registers the
 * violation and unmatched-types findings under the conformance group. Three boolean options are
 * exposed to users through autoExpose in the constructor. They are passed as string block
 * parameters to the type and dependency synchronizer triggers, but only for the languages they
 * apply to. registerQualityIndicators offers the group and an Architecture indicator only when the
 * selected languages overlap SUPPORTED_LANGUAGES.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadPersister;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndexSynchronizer;
import org.solmerio.engine.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configures the Melnevo architecture indices
 * 
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Instance name given to createProjectIndex for the RepositoryChangeIndex that tracks external
	 * architecture upload changes. It is public, so other code can address the same store by this
	 * name.
	 */
	public static final String EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX = "external-architecture-upload-changes";

	/**
	 * Instance name for the CommitTreeIndex that belongs to external architecture uploads, created
	 * next to the upload changes store in createIndexes.
	 */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/** {@link AnalysisGroupDescriptor} for all options in this analysis */
	public static final String ARCHITECTURE_CONFORMANCE_GROUP = "Architecture Conformance";

	/** Languages supported by architecture conformance analysis */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.XML, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.MATLAB,
			ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON, ELanguage.SIMULINK,
			ELanguage.GOSU);

	/**
	 * Defaults to false. It is sent as the third-party-dependencies.include block parameter on the
	 * dependency synchronizer trigger for every project, whatever its languages.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider dependencies to 3rd-party code for which the content is not available in Melnevo. The extracted dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Defaults to false. It is forwarded as perform-case-sensitive-header-resolution.include to
	 * both the type index and the dependency synchronizer triggers, only when CPP is configured,
	 * and it appears in the conformance group only when CPP is selected.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)", description = "Whether the resolution of header files to types is done case-sensitive. "
			+ "Builds on Windows systems require case-insensitive resolution, but this can lead to false dependencies "
			+ "on unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Defaults to false. It is forwarded only to the dependency synchronizer, only for projects
	 * configured with ABAP, and it is offered in the conformance group only when ABAP is selected.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description = "Whether to "
			+ " interpret intermediary types in a call chain as dependencies. An intermediary type is, for example, "
			+ "the return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Defaults to RED enablement. configureProject registers it under the conformance group, using
	 * its display name as the schema entry key.
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");

	/**
	 * Defaults to YELLOW. As with the violation finding, its display name also serves as its
	 * schema entry key.
	 */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Types that could not be mapped to an architecture component");

	/** Constructor */
	public ArchitectureAnalysisConfiguration() {
		// autoExpose publishes the @ConfigExposed fields as options. getOptionForField later finds
		// them by the literal field name, so renaming a field also means updating those strings in
		// registerQualityIndicators.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Index creation comes before every trigger set-up call, and the two findings schema
		// entries are added last.
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	/** Create the configured indices for this analysis */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The same index class is created twice, under the names dependencies and
		// inverse-dependencies, so the instance name alone tells the two stores apart.
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");

		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);

		proxy.createProjectIndex(ProjectModuleIndex.class);

		// These two stores are named through the public constants above rather than inline
		// literals.
		proxy.createProjectIndex(RepositoryChangeIndex.class, EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
	}

	/** Create the configured triggers for this analysis */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The type index synchronizer trigger is created before the dependency synchronizer
		// trigger. Both are OUTPUT_ISOLATED, while the architecture analysis and the findings
		// cleaner run PARALLEL.
		createTriggerForTypeIndexSynchronizer(proxy);
		proxy.createTrigger(
				new TriggerBuilder(ProjectModuleIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		createTriggerForDependencySynchronizer(proxy);
		proxy.createTrigger(
				new TriggerBuilder(IndexBasedArchitectureAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));

		// The reference content and reference dependency synchronizers get identical scheduling:
		// MAX_DELTA_SIZE_PER_STORE set to architecture-references:1 and MERGE_INPUT_DELTAS set to
		// the text true.
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE_PER_STORE,
								"architecture-references:1")
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, String.valueOf(true)));

		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE_PER_STORE,
								"architecture-references:1")
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, String.valueOf(true)));

		// Looping over every EAnalysisState value attaches the upload state cleanup trigger to
		// each post-revision analysis state. New enum constants are then covered without any
		// change to this loop.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}

		// Upload triggers are created for every project, whereas configureAbapSupport adds its
		// trigger only when ABAP is configured.
		createExternalArchitectureUploadTriggers(proxy);
		configureAbapSupport(proxy);
	}

	/**
	 * Create the configured type trigger for this analysis
	 */
	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Only projects configured with CPP get the header resolution parameter. For the others,
		// the trigger is created without it.
		if (proxy.getConfiguredLanguages().contains(ELanguage.CPP)) {
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution.include",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Create the configured dependency trigger for this analysis
	 */
	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// String.valueOf yields the text true or false, and this parameter is added regardless of
		// the configured languages.
		triggerBuilder.addBlockParameter("third-party-dependencies.include",
				String.valueOf(includeThirdPartyDependencies));
		if (proxy.getConfiguredLanguages().contains(ELanguage.CPP)) {
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution.include",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		// The intermediary-types parameter is added only for ABAP, so non-ABAP projects never
		// receive it even if the option is set.
		if (proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			triggerBuilder.addBlockParameter("include-intermediary-types-in-call-chain.include",
					String.valueOf(includeIntermediaryTypesInCallChain));
		}
		proxy.createTrigger(triggerBuilder);
	}

	/** Setup the triggers needed for supporting ABAP dependencies */
	private static void configureAbapSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Without ABAP the method returns early and no third-party paths trigger is created, while
		// createIndexes still creates AbapThirdPartyPathsIndex for every project.
		if (!proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			return;
		}

		proxy.createTrigger(
				new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Create the {@link ExternalUploadChangeRetrieverBase} for this analysis including all
	 * triggers needed
	 */
	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The retriever is scheduled through the base class's createPeriodicTrigger helper, not
		// through proxy.createTrigger, while the persister is a plain parallel trigger.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy, new TriggerBuilder(
				ExternalArchitectureUploadChangeRetriever.class));

		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadPersister.class,
				ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Setup the triggers needed to calculate architecture metrics
	 */
	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The mapping synchronizer runs PARALLEL. The metrics synchronizer is OUTPUT_ISOLATED and
		// merges its input deltas.
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(
						ArchitectureMetricsIndexSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED)
								.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
										Boolean.toString(true)));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registration with the template happens before the language check, so this configuration
		// is registered even when no conformance group is offered.
		template.registerConfiguration(this);

		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			// make sure the configuration is only available if at least one supported language is
			// selected
			return;
		}

		// Example: with languages {JAVA} the group holds the two findings and the third-party
		// option only. With {ABAP, CPP} the intermediary-types and header resolution options are
		// added as well.
		AnalysisGroupDescriptor conformanceGroup = new AnalysisGroupDescriptor(
				ARCHITECTURE_CONFORMANCE_GROUP,
				policyViolationFinding, unmatchedTypesFinding,
				getOptionForField("includeThirdPartyDependencies"));

		if (languages.contains(ELanguage.ABAP)) {
			conformanceGroup.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		if (languages.contains(ELanguage.CPP)) {
			conformanceGroup.add(getOptionForField("performCaseSensitiveHeaderResolution"));
		}
		template.registerAnalysisGroup(conformanceGroup);

		// The Architecture indicator is built from the same group object that was just registered,
		// including any language-specific options added above.
		template.registerQualityIndicatorTemplate(new QualityIndicatorTemplate("Architecture",
				conformanceGroup));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

}
