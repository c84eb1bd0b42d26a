/*
 * Tracks the progress of a backup as a status, a readable message, a log list and a start time,
 * all of which go out as JSON and are exported to TypeScript. Callers move the status along
 * through the setters and add log lines with info and error, while subclasses only report which
 * single project, if any, the backup covers.
 */
package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public abstract class BackupStatusBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A new status starts as IN_PROGRESS with a waiting message until a caller changes it through
     * the setters.
     */
    @JsonProperty("status")
    private EBackupStatus status = EBackupStatus.IN_PROGRESS;
    @JsonProperty("statusMessage")
    private String statusMessage = "Waiting to be scheduled";
    /**
     * The list only grows, and getLogs hands out this same list rather than a copy.
     */
    @JsonProperty("logs")
    private final List<LoggingEventTransport> logs = new ArrayList<>();
    /**
     * Set once when the object is created, so it records construction time, not when the work
     * actually started.
     */
    @JsonProperty("startDate")
    private final Date startDate = DateUtils.getNow();

    protected BackupStatusBase() {
    }

    /**
     * @return if there is only one project included in this backup, returns that
     * project's ID. If a backup containes multiple projects, returns
     * {@link Optional#empty()}.
     */
    public abstract Optional<String> getSingleProjectId();

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public EBackupStatus getStatus() {
        return status;
    }

    public void setStatus(EBackupStatus status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public List<LoggingEventTransport> getLogs() {
        return logs;
    }

    public void info(String message) {
        addLoggingEvent(message, ELogLevel.INFO);
    }

    public void error(String message) {
        addLoggingEvent(message, ELogLevel.ERROR);
    }

    private void addLoggingEvent(String message, ELogLevel logLevel) {
        // Each entry is stamped with the current time as epoch milliseconds taken from
        // Date.getTime().
        logs.add(new LoggingEventTransport(message, logLevel, DateUtils.getNow().getTime()));
    }

}
