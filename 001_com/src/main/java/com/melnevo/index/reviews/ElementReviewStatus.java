package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains information about the current review status of an element.
 */
@ExportToTypeScript
public class ElementReviewStatus implements Serializable {

    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /** The review status. */
    @JsonProperty("status")
    private final ElementReviewCommit.EReviewStatus status;

    /** User who made the last change. */
    @JsonProperty("lastChangeUser")
    private final String lastChangeUser;

    /** The timestamp of the last change in millis */
    @JsonProperty("timestamp")
    private final long timestamp;

    /**
     * Constructor.
     */
    public ElementReviewStatus(ElementReviewCommit.EReviewStatus status, String lastChangeUser, long timestamp) {
        // The timestamp is in milliseconds and is compared with the baseline start-of-day
        // milliseconds to decide whether the review counts.
        this.status = status;
        this.lastChangeUser = lastChangeUser;
        this.timestamp = timestamp;
    }

    /** Returns the review status for the element. */
    public ElementReviewCommit.EReviewStatus getStatus() {
        return status;
    }

    /** Returns the user who made the last change. */
    public String getLastChangeUser() {
        return lastChangeUser;
    }

    /** Returns the timestamp of the last change in millis. */
    public long getTimestamp() {
        return timestamp;
    }
}
