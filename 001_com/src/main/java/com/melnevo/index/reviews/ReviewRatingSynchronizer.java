package com.melnevo.index.reviews;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.assessment.Rating;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processor that synchronizes the "rating" entries in a {@link MetricsIndex} with the user-based ratings of files
 * within the current content index. If a baseline is set and the current commit is not after the baseline date, files
 * are marked as baseline, unless there is a review after that date.
 */
@ASolmeRioProcessor(description = "Synchronizes the file-based review rating metric")
public class ReviewRatingSynchronizer extends ContentIndexInputProcessorBase {

    /** The metrics index partition holding the ratings. */
    public static final String METRIC_INDEX_PARTITION = "rating";

    private KeyDelta reviewStatusDelta;
    private ElementReviewStatusIndex reviewStatusIndex;

    /** Whether to read in-file ratings in case no tool-based rating is available */
    @ASolmeRioFieldParameter(parameter = "in-file-rating", attribute = "enable")
    public boolean readInFileRating;

    /** Metrics index */
    @ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
    public MetricsIndex metricsIndex;

    /** Project options, used to read the baseline date */
    @ASolmeRioFieldParameter(parameter = "project-options", attribute = "r-index")
    public ProjectOptionIndex projectOptionIndex;

    /** The current commit descriptor */
    @ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
    public CommitDescriptor commit;

    /** Called with the {@link ElementReviewStatusIndex} and its {@link KeyDelta}. */
    @ASolmeRioParameter(name = "review-status", minOccurrences = 1, maxOccurrences = 1)
    public void setContentIndex(
            @ASolmeRioAttribute(name = "r-index") ElementReviewStatusIndex reviewStatusIndex,
            @ASolmeRioAttribute(name = "delta") KeyDelta reviewStatusDelta) {
        this.reviewStatusDelta = reviewStatusDelta;
        this.reviewStatusIndex = reviewStatusIndex;
    }

    @Override
    public Void process() throws SolmeRioException {

        // Metrics of deleted files are removed first; their paths do not appear in the added or
        // changed sets below.
        metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRIC_INDEX_PARTITION);

        PairList<String, Assessment> values = new PairList<>();

        // The union covers files whose content changed and files whose review status changed,
        // since either can change the rating.
        List<String> uniformPaths = new ArrayList<>(CollectionUtils.unionSet(
                reviewStatusDelta.getAddedOrChangedKeysAsStrings(),
                contentDelta.getAddedOrChangedKeysAsStrings()));
        // Both lookups use the same path list, so entries at index i match up.
        List<TokenElementInfo> tokenElements = contentIndex.getValues(uniformPaths);
        List<ElementReviewStatus> reviewStatusValues = reviewStatusIndex.getValues(uniformPaths);

        // Read once per run, and -1 when no baseline is set.
        long baseline = getBaseline();

        for (int i = 0; i < uniformPaths.size(); i++) {
            // A null entry is a path with a review status but no content, which gets no rating.
            TokenElementInfo tokenElement = tokenElements.get(i);
            if (tokenElement != null) {
                ElementReviewStatus reviewStatus = reviewStatusValues.get(i);
                values.add(uniformPaths.get(i), determineAssessment(tokenElement, reviewStatus, baseline));
            }
        }

        metricsIndex.setValues(values, METRIC_INDEX_PARTITION);

        return null;
    }

    /**
     * Determines the {@link Assessment} for the passed element-path and content. If a {@link ElementReviewStatus} is
     * available that was set after the baseline, the melnevo-based rating is used, otherwise, the in-file rating is
     * used, or a "red" fallback.
     */
    private Assessment determineAssessment(TokenElementInfo element, ElementReviewStatus reviewStatus, long baseline) {
        String content = element.getText();
        ETrafficLightColor color = ETrafficLightColor.RED;

        // With a baseline of -1, every real commit timestamp is larger, so no file becomes
        // BASELINE.
        if (commit.getTimestamp() <= baseline) {
            color = ETrafficLightColor.BASELINE;
        }

        // A review counts only if it is newer than the baseline; an older review falls back to the
        // in-file rating or the default.
        if (reviewStatus != null && reviewStatus.getTimestamp() > baseline) {
            color = reviewStatus.getStatus().getColor();
        } else if (readInFileRating) {
            // The default passed in is RED or BASELINE, depending on the commit date.
            color = determineInFileRating(content, color);
        }

        return singleFileAssessment(content, color);
    }

    /** Determines the rating from the file-based rating, otherwise uses the default color */
    private static ETrafficLightColor determineInFileRating(String content, ETrafficLightColor defaultColor) {
        Rating storedRating = new Rating(content);
        // A file without a stored rating keeps the default color.
        if (storedRating.getStoredRating() == null) {
            return defaultColor;
        }

        return storedRating.getRating();
    }

    /** Returns the current baseline, or -1, if no baseline is set */
    private long getBaseline() throws SolmeRioException {
        // Looked up with a fixed project key and no default, so the result may be null.
        CodeReviewBaselineOption baselineOption = ProjectOptionRegistry.getInstance()
                .getOption("<p>", CodeReviewBaselineOption.OPTION_NAME, null,
                        CodeReviewBaselineOption.class, projectOptionIndex);

        if (baselineOption != null) {
            try {
                LocalDate baselineDate = baselineOption.getBaselineDate();
                if (baselineDate == null) {
                    return -1L;
                } else {
                    // Midnight in the JVM's default zone, so the same date gives different
                    // milliseconds on servers in different zones.
                    return baselineDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                }
            } catch (ParseException e) {
                // A malformed stored date aborts the whole processor instead of being treated as
                // no baseline.
                throw new SolmeRioException(e);
            }
        }
        return -1L;
    }

    /** Returns an {@link Assessment} for the passed file with only one rating */
    private static Assessment singleFileAssessment(String content, ETrafficLightColor singleColor) {
        Assessment assessment = new Assessment();
        // The whole file is weighted by its line count, e.g. a 120-line file gives 120 units of
        // one color.
        assessment.add(singleColor, StringUtils.splitLinesAsList(content).size());
        return assessment;
    }
}
