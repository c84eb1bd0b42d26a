package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index storing {@link TrackedFinding}s by their id, separately per branch.
 */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TrackedFindingsByIdIndex extends ValueIndexBase<TrackedFinding> implements IProjectIndex {

    /** Name of the index. */
    public static final String INDEX_NAME = "tracked-findings-by-id";

    /** Creates a {@link TrackedFindingsByIdIndex} */
    public TrackedFindingsByIdIndex(IStore store) {
        super(store);
    }

    /**
     * Inserts or updates the findings in the index, overwriting any previous
     * records from the previous findings.
     */
    public void insertOrUpdateFindings(Collection<TrackedFinding> findings) throws StorageException {
        // The finding id is the key, so two findings with the same id in one call leave the stored
        // value to setValues.
        PairList<String, TrackedFinding> keysValues = new PairList<>();
        for (TrackedFinding finding : findings) {
            keysValues.add(finding.getId(), finding);
        }
        setValues(keysValues);
    }

    @Override
    protected byte[] valueToByteArray(TrackedFinding value) throws StorageException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(bos)) {
            FindingSerializationUtils.serializeTrackedFinding(value, dos);
            // Flushing before toByteArray makes sure all data buffered in the data stream reaches
            // the byte array.
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    protected TrackedFinding byteArrayToValue(byte[] bytes) throws StorageException {
        // One finding fills the whole byte array, which is what allows readStatementPath to use
        // the available-bytes check.
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return FindingSerializationUtils.deserializeTrackedFinding(dis);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Updates the death commits of the given findings from the findings stored in
     * the index with the same id. Updates only occur if the stored finding exists
     * and has a death commit set.
     */
    public void updateDeathCommits(Collection<TrackedFinding> trackedFindings) throws StorageException {
        // The stored finding is the one whose death commit is copied; the passed findings are
        // changed in memory only.
        updateFindingProperties(trackedFindings,
                (oldFinding, currentFinding) -> updateDeathCommitIfSet(oldFinding, currentFinding));
    }

    /**
     * If currentFinding has a non empty death commit set, this function overrides
     * oldFindings death commit with the value from currentFinding.
     */
    public static void updateDeathCommitIfSet(TrackedFinding oldFinding, TrackedFinding currentFinding) {
        // A null death commit on the stored finding never clears one already set on the passed
        // finding.
        if (currentFinding.getDeathCommit() != null) {
            oldFinding.setDeathCommit(currentFinding.getDeathCommit());
        }
    }

    /**
     * Loads the stored entries for the given findings and runs the given update
     * function on each given finding together with the stored finding of the same
     * id. The index itself is not modified. Updates only occur if the finding
     * exists in the index.
     *
     * @param trackedFindings values to supply to the function as first argument.
     * @param updateFunction  function to be applied to all findings. First
     *                        argument is one of the passed in findings, second
     *                        argument is the stored finding with the same id.
     */
    public void updateFindingProperties(Collection<TrackedFinding> trackedFindings,
                                        BiConsumer<TrackedFinding, TrackedFinding> updateFunction) throws StorageException {
        if (CollectionUtils.isNullOrEmpty(trackedFindings)) {
            return;
        }
        // Null entries are skipped, and ids are made distinct so each is fetched only once.
        List<String> findingIds = trackedFindings.stream().filter(Objects::nonNull).map(TrackedFinding::getId)
                .distinct().collect(Collectors.toList());

        Map<String, TrackedFinding> currentFindingsById = new HashMap<>();
        for (TrackedFinding finding : getValues(findingIds)) {
            // getValues yields null for ids that are not stored; those findings then get no
            // update.
            if (finding == null) {
                continue;
            }
            currentFindingsById.put(finding.getId(), finding);
        }

        // Every passed finding with a stored match is updated, including several passed findings
        // sharing one id.
        trackedFindings.stream().filter(Objects::nonNull).forEach(oldFinding -> {
            TrackedFinding currentFinding = currentFindingsById.get(oldFinding.getId());
            if (currentFinding != null) {
                updateFunction.accept(oldFinding, currentFinding);
            }
        });
    }
}
