/*
 * Configures code-review support for a project: an optional review-rating metric with its trigger,
 * indexes and schema entry, plus a review-comment finding that users create by hand. The two
 * boolean options are exposed at construction and read in configureProject, which rejects one of
 * their combinations. registerQualityIndicators puts the metric, the finding and, behind a feature
 * toggle, the options into the "Code review" analysis group and the "Review" quality indicator.
 * When the finding is active, a marker entry is written to the meta index, and
 * isCodeReviewFindingSupportEnabled later checks for that marker.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.reviews.ElementReviewChangePersister;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.reviews.ReviewRatingSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Project configuration for a code-review analysis journey.
 */
@SuppressWarnings("serial")
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Name of the journey */
	public static final String REVIEW_QUALITY_INDICATOR_NAME = "Review";

	/** Name of the finding for review comments */
	private static final String REVIEW_COMMENT_FINDING_NAME = "Review Comment Findings";

	/** Name of the analysis group */
	private static final String CODE_REVIEW_ANALYSIS_GROUP = "Code review";

	/** Partition name for findings created as part of code review. */
	public static final String REVIEW_COMMENT_FINDING_PARTITION = "code-review-findings";

	/** Finding group for review comments */
	public static final String REVIEW_COMMENT_FINDING_GROUP = "Review Comment";

	/** Category for findings created manually during the review */
	public static final String CODE_REVIEW_FINDING_CATEGORY = "Code Review";

	/** Name of option to read in-file ratings */
	private static final String READ_IN_FILE_RATING_OPTION_NAME = "Read in-file ratings";

	/** Name of option to disable web controls for file-based rating */
	private static final String DISABLE_RATING_WEB_CONTROLS_OPTION_NAME = "Disable browser-based rating";

	/** Metric storing file-based ratings */
	private final MetricDescriptor ratingMetric = new MetricDescriptor("Review Rating",
			"Assessment metric for a file-based review rating.", false);

	/** Whether to enable inline rating */
	@ConfigExposed(name = READ_IN_FILE_RATING_OPTION_NAME, description = "Enables processing of SolmeRio-style "
			+ "rating tags (@SolmeRio.Rating) that are stored in files. This is a legacy option "
			+ "and should be kept off for newly created projects.")
	private boolean readInFileRating = false;

	/** Whether to disable web controls for file-based rating */
	@ConfigExposed(name = DISABLE_RATING_WEB_CONTROLS_OPTION_NAME, description = "Disables rating of files within the browser. "
			+ "This option can only be enabled if '" + READ_IN_FILE_RATING_OPTION_NAME + "' is turned on.")
	private boolean disableRatingWebControls = false;

	/** Findings */
	private final FindingDescriptor codeReviewFinding = new FindingDescriptor(REVIEW_COMMENT_FINDING_NAME,
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Code Review findings can be manually created in the metrics perspective for selected code regions.");

	/** Constructor */
	public ReviewAnalysisConfiguration() {
		// registerQualityIndicators looks up options by the field names readInFileRating and
		// disableRatingWebControls, so those strings must keep matching the field names.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// All rating setup depends on the rating metric being enabled. The finding setup after
		// this block runs in every case.
		if (ratingMetric.isMetricEnabled()) {
			// With browser rating disabled and in-file reading off, there would be no source of
			// ratings, so that pair is refused. For example, true and false for these flags
			// throws, while true and true is accepted.
			if (disableRatingWebControls && !readInFileRating) {
				throw new ProjectConfigurationException("The option '" + DISABLE_RATING_WEB_CONTROLS_OPTION_NAME
						+ "' cannot be enabled while '" + READ_IN_FILE_RATING_OPTION_NAME + "' is disabled.");
			}

			TriggerBuilder triggerBuilder = new TriggerBuilder(ReviewRatingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The synchronizer receives the in-file flag as the string "true" or "false" under the
			// block parameter in-file-rating.enable.
			triggerBuilder.addBlockParameter("in-file-rating.enable", Boolean.toString(readInFileRating));
			proxy.createTrigger(triggerBuilder);

			MetricSchemaProxy schema = proxy.getCodeMetricSchema();
			// Ratings become an assessment metric named "rating", and values are summed when
			// aggregated.
			schema.addMetric("rating", schema.createMetricIndexSource("rating"), "Review Rating",
					"Review rating assessment", EMetricValueType.ASSESSMENT,
					MetricDirectorySchemaEntry.EAggregation.SUM);
			// The browser-rating path, which stays on with the default flags, adds the upload
			// index, a commit tree index named element-review-commit-tree, a periodic retriever
			// trigger and a parallel persister trigger.
			if (!disableRatingWebControls) {
				proxy.createProjectIndex(ElementReviewUploadIndex.class);
				proxy.createProjectIndex(CommitTreeIndex.class, "element-review-commit-tree");
				ExternalUploadChangeRetrieverBase
						.createPeriodicTrigger(proxy, new TriggerBuilder(ElementReviewChangeRetriever.class));
				proxy.createTrigger(new TriggerBuilder(ElementReviewChangePersister.class, ETriggerConcurrency.PARALLEL));
			}
			// The status index is created on both paths whenever the rating metric is enabled.
			proxy.createProjectIndex(ElementReviewStatusIndex.class);
		}
		// The schema entry is added even when the finding is inactive. Only the meta-index marker
		// depends on isActive.
		proxy.addFindingsSchemaEntry(CODE_REVIEW_FINDING_CATEGORY, REVIEW_COMMENT_FINDING_GROUP, codeReviewFinding);
		if (codeReviewFinding.isActive()) {
			proxy.addMetaIndexEntry(new CodeReviewEnabledMetaIndexEntry());
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// StructuringConfiguration is declared as the only required configuration.
		return Collections.singletonList(StructuringConfiguration.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> enabledLanguages,
			Set<EAnalysisTool> enabledTools) {
		AnalysisGroupDescriptor analysisGroup = new AnalysisGroupDescriptor(CODE_REVIEW_ANALYSIS_GROUP, ratingMetric,
				codeReviewFinding);
		// When the toggle is off, the options are not offered in the group, and the fields keep
		// their defaults: in-file reading off and web controls on.
		if (EFeatureToggle.ENABLE_SOLMERIO_INFILE_RATING.isEnabled()) {
			analysisGroup.add(getOptionForField("readInFileRating"));
			analysisGroup.add(getOptionForField("disableRatingWebControls"));
		}
		template.registerAnalysisGroup(analysisGroup);

		QualityIndicatorTemplate reviewQualityIndicator = new QualityIndicatorTemplate(REVIEW_QUALITY_INDICATOR_NAME,
				analysisGroup);
		template.registerQualityIndicatorTemplate(reviewQualityIndicator);
	}

	/** Empty serializable entry instance to mark that code review findings are enabled */
	private static class CodeReviewEnabledMetaIndexEntry implements Serializable {

		/**
		 * The class carries no data. Only the presence of an instance in the meta index signals
		 * that the finding is active.
		 */
		private static final long serialVersionUID = 1L;
	}

	/** Whether code review finding support is enabled in the given {@link MetaIndex} */
	public static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex) throws StorageException {
		// The check only tests whether any value is stored for the marker class, so projects
		// configured without an active finding return false.
		return metaIndex.getValue(CodeReviewEnabledMetaIndexEntry.class) != null;
	}
}
