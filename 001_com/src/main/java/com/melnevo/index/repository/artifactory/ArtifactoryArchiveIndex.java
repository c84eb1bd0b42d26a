package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the content of files inside all archives as well as all processed
 * archives.
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ArtifactoryArchiveIndex extends ProjectIndexWithDynamicNameBase {

	// Number of recorded failures after which an archive counts as failed for good; failures are
	// stored as ARCHIVE_FAILED_COUNT_OFFSET plus the count.
	private static final int MAX_RETRY_COUNT = 3;

	/** The base name of the index */
	public static final String BASE_NAME = "artifactory-archive-content";

	/** Key prefix for the commit to archive name list mapping */
	private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = new byte[] { 1 };

	/** Key prefix for the archive processed mapping */
	private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = new byte[] { 2 };

	/** Value stored in the processed mapping to indicate that processing was successful */
	private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = new byte[] { 2 };

	/** Starting value of failed counter in the processed mapping to indicate that processing has failed */
	private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 100;

	/** Key prefix for the content of a file in a specific revision */
	private static final byte[] PATH_KEY_PREFIX = new byte[] { 3 };

	/**
	 * Key prefix for the content of a file for a specific version of the unzipped content
	 */
	private static final byte[] CONTENT_KEY_PREFIX = new byte[] { 4 };

	/**
	 * Key prefix for the mapping of revisions to artifact timestamps
	 */
	private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = new byte[] { 5 };

	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the archive names for the given revision.
	 * 
	 * @return whether the archive list was changed and should be persisted.
	 */
	public boolean updateArchivesForRevision(CommitTreeRevision revision,
			Collection<String> archives) throws StorageException {
		byte[] key = makeRevisionToArchivesKey(revision);
		// The names are sorted so that the same set given in a different order compares equal and
		// causes no rewrite.
		ArrayList<String> sortedArtifacts = CollectionUtils.sort(archives);
		ArrayList<String> list = StorageUtils.deserializeStringList(store.get(key));
		if (Objects.equals(list, sortedArtifacts)) {
			// no change, shortcut
			return false;
		}
		store.put(key, StorageUtils.serialize(sortedArtifacts));
		return true;
	}

	/** Returns the archive names for the given revision */
	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		return StorageUtils.deserializeStringList(store.get(makeRevisionToArchivesKey(revision)));
	}

	/** Returns true if the given archive was already processed successfully */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		return Arrays.equals(value, ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE);
	}

	/** Returns true if extraction of the archive failed too often */
	public boolean isArchiveFailed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		// A stored value of 2 means success and stays below the offset, so only failure counters
		// can reach the threshold. With offset 100 and three retries, the archive counts as failed
		// once the byte reaches 103, after three calls to setArchiveFailed.
		return !(value == null) && value[0] >= ARCHIVE_FAILED_COUNT_OFFSET + MAX_RETRY_COUNT;
	}

	/** Marks the given archive as processed */
	public void setArchiveProcessed(String archiveName) throws StorageException {
		store.put(makeArchiveProcessedKey(archiveName), ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE);
	}

	/** Marks the given archive as failed */
	public void setArchiveFailed(String archiveName) throws StorageException {
		byte[] currentValue = store.get(makeArchiveProcessedKey(archiveName));
		if (currentValue == null || Arrays.equals(currentValue, ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE)) {
			// A missing entry or an earlier success restarts the counter at the offset, so the
			// first failure stores 101.
			currentValue = new byte[] { ARCHIVE_FAILED_COUNT_OFFSET };
		}

		// The counter is a signed byte, so a value of 127 wraps to -128 on the next increment;
		// with the offset of 100 that happens only after 28 failures.
		currentValue[0]++;
		store.put(makeArchiveProcessedKey(archiveName), currentValue);
	}

	/** Sets the content of the given file in the given revision */
	public void setContent(CommitTreeRevision revision, String path, byte[] content)
			throws StorageException {
		// Content is stored once per SHA-1 hash, so identical files in different revisions or
		// paths share one entry; the path entry holds only the hash.
		byte[] contentHash = Digester.getSHA1().digest(content);
		byte[] contentKey = makeContentKey(contentHash);
		// The content is written only if its hash is not yet present, which skips writing the same
		// bytes again.
		if (store.get(contentKey) == null) {
			store.put(contentKey, content);
		}

		store.put(makePathKey(revision, path), contentHash);
	}

	/** Returns the content of the given files in the given revision */
	public List<byte[]> getContent(CommitTreeRevision revision, List<String> paths) throws StorageException {
		List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathKey(revision, path));
		// A path that has no stored hash yields a null value here, which makeContentKey turns into
		// the bare prefix key.
		List<byte[]> contentKeys = CollectionUtils.map(store.get(pathKeys), value -> makeContentKey(value));
		return store.get(contentKeys);
	}

	/**
	 * Returns the content hashes of all files in the given revision
	 * 
	 * @return Map with path to content hash mappings.
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		// The empty path gives the prefix shared by all paths of this revision. The prefix byte
		// between revision and path marks where the revision ends.
		byte[] prefix = makePathKey(revision, "");
		Map<String, byte[]> result = new HashMap<>();
		store.scan(prefix, (entry, value) -> {
			String path = StringUtils.bytesToString(Arrays.copyOfRange(entry, prefix.length, entry.length));
			// The scan callback may run on several threads, so writes to the plain HashMap are
			// synchronized.
			synchronized (result) {
				result.put(path, value);
			}
		});

		return result;
	}

	/** Returns the timestamp for a revision */
	public Optional<Long> getTimestampForRevision(String revision) throws StorageException {
		byte[] value = store.get(makeRevisionToTimestampKey(revision));
		if (value == null) {
			return Optional.empty();
		}

		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Sets the timestamp for a revision */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		store.put(makeRevisionToTimestampKey(revision), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Creates the key used for the commit -&gt; archives map */
	private static byte[] makeRevisionToArchivesKey(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(REVISION_TO_ARCHIVE_KEY_PREFIX, revision.toStorageKey());
	}

	/** Creates the key used for archive processed map */
	private static byte[] makeArchiveProcessedKey(String archiveName) {
		return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX, StringUtils.stringToBytes(archiveName));
	}

	/** Creates the key used for the path -&gt; content hash map */
	private static byte[] makePathKey(CommitTreeRevision revision, String path) {
		return ByteArrayUtils.concat(PATH_KEY_PREFIX, revision.toStorageKey(),
				PATH_KEY_PREFIX, StringUtils.stringToBytes(path));
	}

	/** Creates the key used for the content hash -&gt; content map */
	private static byte[] makeContentKey(byte[] hash) {
		// A null hash maps to the bare content prefix, so a lookup for a missing path returns no
		// content instead of throwing.
		if (hash == null) {
			return CONTENT_KEY_PREFIX;
		}
		return ByteArrayUtils.concat(CONTENT_KEY_PREFIX, hash);
	}

	/** Creates the key used for the revision -&gt; timestamp map */
	private static byte[] makeRevisionToTimestampKey(String revision) {
		return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX, StringUtils.stringToBytes(revision));
	}

}
