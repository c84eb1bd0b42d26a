package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

/**
 * Represents the data we are storing about a single asynchronous ABAP export.
 *
 * @see com.melnevo.index.repository.sap.abapsystem.AsynchronousAbapExportIndex
 */
public class AsynchronousAbapExport implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The unique job unit (asynchronous executions) or report version (BTC execution) we're tracking this export under.
     */
    public String jobUnitId;

    public boolean isBgRfcJob;

    public String configurationId;

    public Instant scheduleTime;

    public AsynchronousAbapExport(String jubUnitId, boolean isBgRfcJob, String configurationId, Instant scheduleTime) {
        jobUnitId = jubUnitId;
        this.isBgRfcJob = isBgRfcJob;
        this.configurationId = configurationId;
        this.scheduleTime = scheduleTime;
    }

    /**
     * Stamps the schedule time with the current instant, so use it only at scheduling time.
     */
    public AsynchronousAbapExport(String jubUnitId, boolean isBgRfcJob, String configurationId) {
        this(jubUnitId, isBgRfcJob, configurationId, Instant.now());
    }

    /** Returns the key under which to store this export in the {@link AsynchronousAbapExportIndex}. */
    public String getKey() {
        // Combines both IDs, for example "cfg1:ABC123", so equal job IDs under different
        // configurations do not collide.
        return configurationId + ":" + jobUnitId;
    }

    @Override
    public String toString() {
        return "AsynchronousAbapExport{" + "jobUnitId='" + jobUnitId + '\'' + ", isBgRfcJob=" + isBgRfcJob
                + ", configurationId='" + configurationId + '\'' + ", scheduleTime=" + scheduleTime + '}';
    }
}
