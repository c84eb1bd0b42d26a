package com.melnevo.index.comments;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Defines the API for comments that are transferred into review comments.
 * Provides the assessment, location and text of a comment.
 */
public interface IReviewComment {

    ETrafficLightColor getAssessment();

    ElementLocation getLocation();

    String getText();

    String getMarkdownText();

    /**
     * Non-text locations report line 1.
     */
    default int getStartLine() {
        ElementLocation location = getLocation();
        if (location instanceof TextRegionLocation) {
            return ((TextRegionLocation) location).getRawStartLine();
        }
        return 1;
    }
}
