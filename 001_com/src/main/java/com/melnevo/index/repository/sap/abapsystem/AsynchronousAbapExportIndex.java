package com.melnevo.index.repository.sap.abapsystem;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link Index} that keeps track of already scheduled ABAP exports so that we don't start duplicates.
 * <p>
 * Each entry in the index is indexed by the unique {@link AsynchronousAbapExport#getKey()} and contains an {@link
 * AsynchronousAbapExport} instance describing the scheduled export.
 */
@Index(name = AsynchronousAbapExportIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class AsynchronousAbapExportIndex extends SerializationBasedValueIndexBase<AsynchronousAbapExport>
        implements IGlobalIndex {

    public static final String INDEX_NAME = "asynchronous-abap-export";

    public AsynchronousAbapExportIndex(IStore store) {
        super(store);
    }

    public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
        return getAllEntries().extractSecondList();
    }

    // Fails with a StorageException rather than overwriting if an export with the same
    // configuration and job ID is already tracked; this is how duplicate scheduling is refused.
    public void addScheduledAsynchronousAbapExport(String functionUnitId, boolean isBgRfcJob, String configurationId)
            throws StorageException {
        AsynchronousAbapExport asynchronousAbapExport = new AsynchronousAbapExport(functionUnitId, isBgRfcJob,
                configurationId);
        String key = asynchronousAbapExport.getKey();
        // Check-then-set is not atomic here; concurrent callers with the same key could both pass
        // this check.
        if (getValue(key) != null) {
            throw new StorageException(
                    "Trying to store scheduled ABAP export, but index contains already an entry with key " + key);
        }
        setValue(key, asynchronousAbapExport);
    }

    /** Removes the given scheduled export from the index. */
    public void removeScheduledAbapExport(AsynchronousAbapExport scheduledExport) throws StorageException {
        // Removal uses only the key, so any instance with matching configuration and job ID
        // removes the entry.
        removeValue(scheduledExport.getKey());
    }

}
