package com.melnevo.index.backup;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Trigger abstract base class for tasks that show the progress of long running
 * backup or restore operations in the Melnevo UI.
 */
public abstract class StatusReportingTriggerBase<STATUS_CLASS extends Serializable, INDEX extends ValueIndexBase<STATUS_CLASS> & IGlobalIndex>
        extends MaintenanceTriggerBase {

    /** The interval in seconds how often the status shall be updated in the UI. */
    private static final long STATUS_UPDATE_PERIOD_SECONDS = 5;

    private final Class<INDEX> indexClass;

    private INDEX statusIndex;

    private String statusId;

    /** Child classes shall modify this in {@link #performAction()} for updated status in the UI. */
    protected STATUS_CLASS status;

    /**
     * Used to quickly check if the new status is equal to the existing one and in
     * that case not write it to the index. This helps as we can frequently check
     * the status without having to write to the index every time.
     */
    private byte[] previousSerializedStatus = new byte[0];

    /**
     * Creates a new instance for the status index.
     */
    protected StatusReportingTriggerBase(Class<INDEX> indexClass) {
        this.indexClass = indexClass;
    }

    @Override
    public void execute() throws SolmeRioException {
        // The index is opened before the status id check, since updateStatus later writes to it.
        statusIndex = indexLayer.openGlobalIndex(indexClass);

        statusId = jobDescriptor.getParameter();
        if (StringUtils.isEmpty(statusId)) {
            getLogger().error("Could not find status id for this job!");
            // Without a status id or a stored status, no action is performed and the failure is
            // only logged.
            return;
        }

        status = statusIndex.getValue(statusId);
        if (status == null) {
            getLogger().error("Could not find status description for id " + statusId);
            return;
        }

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // The first update comes only after one period; jobs shorter than five seconds are written
        // only by the final update.
        ScheduledFuture<?> statusUpdater = scheduler.scheduleAtFixedRate(this::updateStatus,
                STATUS_UPDATE_PERIOD_SECONDS, STATUS_UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS);
        try {
            performAction();
        } finally {
            // Cancels the periodic writer and then writes once more, so the final status is stored
            // even if performAction threw.
            statusUpdater.cancel(true);
            updateStatus();
            // Shutdown stops the single worker thread so that the executor does not leak one
            // thread per run.
            scheduler.shutdown();
        }
    }

    /**
     * Writes the current {@link #status} to the index if it has changed since the
     * last call of this method.
     */
    private void updateStatus() {
        try {
            byte[] serialized = StorageUtils.serialize(status);
            // The status is compared by serialized bytes, so an unchanged status causes no index
            // write.
            if (Arrays.equals(serialized, previousSerializedStatus)) {
                return;
            }

            previousSerializedStatus = serialized;
            statusIndex.setValue(statusId, status);
        } catch (StorageException e) {
            // A failed write is logged but not rethrown, so the periodic task keeps running.
            getLogger().error("Failed to update status: " + e.getMessage(), e);
        }
    }

    /** Performs the actual backup or restore work. */
    protected abstract void performAction() throws SolmeRioException;

}
