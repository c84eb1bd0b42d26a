package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A project index that stores all external analysis sessions and their data.
 * <p>
 * An external analysis session is a means to group one or more
 * {@link ExternalAnalysisImportInfos}s to a {@link CommitDescriptor}. To allow
 * to append {@link ExternalAnalysisImportInfos}s to a commit, these sessions
 * have to be kept open after the import, i.e. must not be scheduled for
 * committing yet.
 * <p>
 * This index also provides locking mechanisms for the sessions to prevent race
 * conditions between imports and committing of sessions. At any given time a
 * session can either be open for data contributions or scheduled for committing.
 * This locking, however, is coarse grained and not on single-import-infos but
 * rather on the entire index-store.
 * <p>
 * This index is annotated with {@link EStorageOption#NO_ROLLBACK} and accessed
 * through synchronized blocks.
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
        EStorageOption.NO_ROLLBACK,
        EStorageOption.BACKUP})
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

    /**
     * The name of this index as declared in the service container.
     */
    public static final String INDEX_NAME = "external-analysis-session";
    // Key under which the serialized list of all session IDs not yet scheduled for committing is
    // kept. It must not start with SESSION_KEY_PREFIX, so no generated session ID or prefix scan
    // on a session ID can hit it.
    private static final String ALL_UNSCHEDULED_SESSIONS_KEY = "##all-sessions##";
    /**
     * Prefix identifying session keys. All generated session IDs must start
     * with the prefix to avoid conflicts with the
     * {@link #ALL_UNSCHEDULED_SESSIONS_KEY}.
     */
    private static final String SESSION_KEY_PREFIX = "S";

    /**
     * Constructor.
     */
    public ExternalAnalysisImportSessionIndex(IStore store) {
        // The store is shared by commit keys, session info keys, per-path info keys and the
        // unscheduled list; the key prefixes keep them apart.
        super(store);
    }

    /**
     * Returns the semi-unique session ID of the commit for a session for a given
     * timestamp or null if no such session exists.
     */
    public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
        // Null when no session is registered for the commit.
        return StringUtils.bytesToString(store.get(commitKey(commit)));
    }

    /**
     * Creates and returns the session info for a session for a given timestamp.
     *
     * @throws StorageException if a session for this timestamp already exists and
     *                          might be overwritten if this would be allowed.
     */
    public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit,
            String username, String message, String partition, boolean moveToLastCommit)
            throws StorageException {
        // The uniqueness check, ID generation and both puts run under one class-wide lock, so two
        // concurrent creations for the same commit cannot both pass the check.
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            ensureSessionIsUnique(commit);

            // generate new IDs until one is found that is not yet in use
            String sessionId;
            // The loop ends on the first ID with no stored session info; a UUID collision just
            // costs another round.
            do {
                sessionId = generateSessionId();
            } while (store.getWithString(sessionId) != null);

            // The commit key maps to the session ID, which getSessionIdByCommit reads back; the
            // session info itself is stored under the bare session ID.
            store.put(commitKey(commit),
                    StringUtils.stringToBytes(sessionId));

            ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(
                    sessionId, commit, username, message, partition, moveToLastCommit);

            // This also adds the new ID to the unscheduled list, so a fresh session is open for
            // contributions right away.
            setSessionInfo(sessionId, sessionInfo);

            return sessionInfo;
        }
    }

    /**
     * Generate a random, semi-unique session id prefixed with
     * {@link #SESSION_KEY_PREFIX}.
     */
    private static String generateSessionId() {
        return SESSION_KEY_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * Returns the session info for the given session ID. The Optional is empty
     * when this session does not exist.
     */
    public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId)
            throws StorageException {
        // Empty when nothing is stored under the ID.
        return Optional
                .ofNullable(StorageUtils
                        .deserialize(store.getWithString(sessionId)));
    }

    /**
     * Stores the session info for the given session ID and adds the session to
     * the list of unscheduled sessions.
     */
    public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo)
            throws StorageException {
        // Reading, extending and rewriting the unscheduled list is a read-modify-write, so it must
        // stay inside the lock or concurrent updates lose IDs.
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            store.putWithString(sessionId,
                    StorageUtils.serialize(sessionInfo));

            // A set keeps the list free of duplicates when the same session info is stored
            // repeatedly.
            Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
            newSessionIds.add(sessionId);
            setUnscheduledSessionIds(newSessionIds);
        }
    }

    /**
     * Deletes the session with the given ID.
     */
    public void deleteSession(String sessionId)
            throws StorageException {
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            // Keys starting with the session ID are the session info itself and all its per-path
            // info keys ("<id>/<path>"). The commit key is not matched and stays; see
            // deleteCommit.
            List<byte[]> keys = new ArrayList<>();
            KeyCollectingCallback callback = new KeyCollectingCallback(keys);

            store.scanKeys(StringUtils.stringToBytes(sessionId), callback);

            store.remove(keys);

            // Removing an ID absent from the list leaves it unchanged.
            Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
            newSessionIds.remove(sessionId);
            setUnscheduledSessionIds(newSessionIds);
        }
    }

    /**
     * Writes the given session IDs to the list of all unscheduled session IDs.
     */
    private void setUnscheduledSessionIds(Collection<String> sessionIds)
            throws StorageException {
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            // Copied into an ArrayList because the serialized form is read back as a string list.
            store.putWithString(ALL_UNSCHEDULED_SESSIONS_KEY,
                    StorageUtils.serialize(new ArrayList<>(sessionIds)));
        }
    }

    /**
     * Deletes the commit for the given commit descriptor. This does not delete
     * the session itself.
     */
    public void deleteCommit(CommitDescriptor commit)
            throws StorageException {
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            store.remove(commitKey(commit));
        }
    }

    /**
     * Inserts ExternalAnalysisImportInfos (and their infos) into the given
     * session and merges the information with information already present within
     * the session.
     *
     * @param newInfos The info data to merge into the session.
     * @throws StorageException iff insertions or retrievals from the underlying store aren't possible.
     */
    public void insertAndMergeImportInfos(
            ExternalAnalysisSessionInfo session, List<ExternalAnalysisImportInfos> newInfos)
            throws StorageException {
        // New infos come first, then the existing infos stored under the same paths;
        // insertImportInfos regroups everything by uniform path, so stored data for a path is
        // extended, not replaced.
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            List<ExternalAnalysisImportInfos> mergedInfos = new ArrayList<>(newInfos);
            mergedInfos.addAll(getExistingInfosUnderSameKeys(session, newInfos));
            insertImportInfos(session, mergedInfos);
        }
    }

    /**
     * Retrieves all infos from the session by the infos' paths.
     *
     * @return A list of import infos that are registered to the session with the same keys as the given infos.
     */
    private List<ExternalAnalysisImportInfos> getExistingInfosUnderSameKeys(
            ExternalAnalysisSessionInfo session,
            List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
        // distinct() keeps each path once, so the store is queried only once per path.
        List<String> overwrittenPaths = newInfos.stream().flatMap(
                infos -> infos.getContainedPaths().stream()).distinct().collect(Collectors.toList());
        Map<String, ExternalAnalysisImportInfos> oldInfosByPath = getImportInfos(session,
                overwrittenPaths);
        // Paths without stored data map to null in getImportInfos and are dropped here.
        return CollectionUtils.filter(oldInfosByPath.values(), Objects::nonNull);
    }

    /**
     * Adds the given ExternalAnalysisImportInfos (and its infos) to the given
     * session.
     */
    public void insertImportInfos(ExternalAnalysisSessionInfo session,
            ExternalAnalysisImportInfos infos) throws StorageException {
        // Convenience overload for a single container.
        insertImportInfos(session, Collections.singleton(infos));
    }

    /**
     * Adds the given ExternalAnalysisImportInfos (and their infos) to the given
     * session.
     */
    public void insertImportInfos(ExternalAnalysisSessionInfo session,
            Collection<ExternalAnalysisImportInfos> infos) throws StorageException {
        // split import infos by path so that they can be read and replaced
        // individually
        Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.stream()
                .flatMap(infosObject -> infosObject.getInfos().stream())
                .collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

        // Each path's infos are serialized into one value under "<sessionId>/<path>", overwriting
        // what was there; merging with old data is the caller's job.
        PairList<String, byte[]> keysValues = new PairList<>();
        for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath
                .entrySet()) {
            ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(
                    entry.getValue());
            // The session object is mutated here and persisted below together with the infos.
            session.updateMaxReportSize(analysisImportInfos);
            keysValues.add(makeInfoKey(session.getSessionId(), entry.getKey()),
                    StorageUtils.serialize(analysisImportInfos));
        }

        // The session info and the per-path values are written under one lock, so readers holding
        // the lock never see the new max report size without the data.
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            // store the updated session info and keep the session unscheduled
            setSessionInfo(session.getSessionId(), session);
            store.putWithStrings(keysValues);
        }
    }

    /**
     * Creates a key for the info for the given path.
     */
    private static String makeInfoKey(String sessionId, String uniformPath) {
        // For example session "S1234" and path "src/A.java" give "S1234/src/A.java". The trailing
        // slash in the scan prefix relies on this form.
        return sessionId + "/" + uniformPath;
    }

    /**
     * Returns a list of uniform paths for which data has been added to the given
     * session.
     */
    public List<String> getUniformPathsInSession(ExternalAnalysisSessionInfo session)
            throws StorageException {
        // The trailing "/" keeps the scan from matching keys of another session whose ID merely
        // starts with this one.
        String prefix = session.getSessionId() + "/";

        List<byte[]> keys = new ArrayList<>();
        KeyCollectingCallback callback = new KeyCollectingCallback(keys);

        synchronized (ExternalAnalysisImportSessionIndex.class) {
            store.scanKeys(StringUtils.stringToBytes(prefix), callback);
        }
        List<String> uniformPaths = new ArrayList<>();
        for (byte[] key : keys) {
            // Turns "<sessionId>/src/A.java" back into "src/A.java".
            uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
        }

        return uniformPaths;
    }

    /**
     * Returns the ExternalAnalysisImportInfos for the given uniform paths from the
     * given session. For paths for which no data has been added, the value stored
     * for the path in the returned map is null.
     */
    public Map<String, ExternalAnalysisImportInfos> getImportInfos(
            ExternalAnalysisSessionInfo session, List<String> uniformPaths)
            throws StorageException {
        List<String> keys = new ArrayList<>();
        for (String uniformPath : uniformPaths) {
            keys.add(makeInfoKey(session.getSessionId(), uniformPath));
        }

        List<byte[]> values;

        synchronized (ExternalAnalysisImportSessionIndex.class) {
            // Values come back in key order, with null where nothing is stored; the loop below
            // pairs them by index with uniformPaths.
            values = store.getWithStrings(keys);
        }

        // If uniformPaths holds a path twice, the map keeps a single entry for it.
        Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            infosByPath.put(uniformPaths.get(i),
                    StorageUtils.deserialize(values.get(i)));
        }
        return infosByPath;
    }

    /**
     * Marks a session as scheduled. This will remove the key from the list of
     * keys that have not been scheduled.
     *
     * @return returns true iff the session has actually been scheduled.
     */
    public boolean markSessionAsScheduled(
            ExternalAnalysisSessionInfo session) throws StorageException {
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            // A missing list counts as empty, so marking a session in a fresh index returns false
            // and writes an empty list.
            List<String> sessionIds = CollectionUtils.emptyIfNull(
                    StorageUtils.deserializeStringList(
                            store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));

            // False when the session was already scheduled or never registered; the list is still
            // written back.
            boolean result = sessionIds.remove(session.getSessionId());
            setUnscheduledSessionIds(sessionIds);

            return result;
        }
    }

    /**
     * Returns a list of IDs of sessions that have not yet been scheduled.
     */
    public List<String> getAllUnscheduledSessionIds() throws StorageException {
        synchronized (ExternalAnalysisImportSessionIndex.class) {
            // Empty list, not null, when nothing was ever stored.
            return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(
                    store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));
        }
    }

}
