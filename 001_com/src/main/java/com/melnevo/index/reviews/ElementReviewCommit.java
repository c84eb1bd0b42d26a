package com.melnevo.index.reviews;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Contains information about a review upload of a single file.
 */
public class ElementReviewCommit extends CommitAssociatedObjectBase {

    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /** User that uploaded this. */
    private final String user;

    /** Path of the element */
    private final String uniformPath;

    /** The review status. */
    private final EReviewStatus reviewStatus;

    /**
     * Constructor.
     */
    public ElementReviewCommit(CommitDescriptor commit, String user, String uniformPath, EReviewStatus reviewStatus) {
        // The commit descriptor is kept by the base class; this class adds only user, path and
        // status.
        super(commit);
        this.user = user;
        this.uniformPath = uniformPath;
        this.reviewStatus = reviewStatus;
    }

    /** Returns the name of the user who uploaded this {@link ElementReviewCommit}. */
    public String getUser() {
        return user;
    }
    
    /** Returns the uniform path of the element on which this event happened. */
    public String getUniformPath() {
        return uniformPath;
    }

    /** Returns the review status for the element. */
    public EReviewStatus getReviewStatus() {
        return reviewStatus;
    }

    /**
     * Enum describing the review status.
     */
    public enum EReviewStatus {

        /**
         * Each color becomes the rating metric color once a review is newer than the baseline.
         */
        DONE("Done", ETrafficLightColor.GREEN),
        REWORK("In rework", ETrafficLightColor.RED),
        REVIEW("In review", ETrafficLightColor.YELLOW),
        /**
         * The UNKNOWN color means a file explicitly reset to no review is not shown as red.
         */
        NONE("No review yet", ETrafficLightColor.UNKNOWN);

        /**
         * Readable name for UI usage.
         */
        private final String readableName;

        /**
         * Traffic light color used for metrics.
         */
        private final ETrafficLightColor color;

        private EReviewStatus(String readableName, ETrafficLightColor color) {
            this.readableName = readableName;
            this.color = color;
        }

        /** Returns the readable name. */
        public String getReadableName() {
            return readableName;
        }

        /** Returns the color */
        public ETrafficLightColor getColor() {
            return color;
        }
    }
}
