package com.melnevo.index.merge_request;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores merge requests of all supported repository providers.
 * Repository names are sanitized before use in keys: they are converted to
 * lower case and "/repos/" is replaced by "/".
 * <p>
 * For each merge request it stores two entries in the key to value store:
 * The first set of entries use the following key format: <var>c2m:{commit hash}</var>
 * The value is the serialized {@link MergeRequest}.
 * <p>
 * The second set of entries use the key format: <var>m2c:{repository name (sanitized)}#{merge request id}</var>
 * The value is the string representation of the commit hash.
 * </p>
 */
@Index(name = MergeRequestIndex.NAME, options = {EStorageOption.NO_ROLLBACK})
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** Index and internal store/usage name */
	public static final String NAME = "merge-requests";

	/**
	 * {@link MergeRequest}-related keys: We store two sets of keys & values in the same store.
	 * {@link #COMMIT_TO_MERGEREQUEST_PREFIX} is needed for scanning the mergeRequestStore
	 */
	private static final String SEPARATOR = "#";
	// Both prefixes share one store, so a scan over this prefix sees only the serialized merge
	// requests and never the commit-hash strings stored under the other prefix.
	private static final String COMMIT_TO_MERGEREQUEST_PREFIX = "c2m:";
	private static final String MERGEREQUEST_TO_COMMIT_PREFIX = "m2c:";

	/** Constructor */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the existing {@link MergeRequest} for the given headCommit, or an empty optional if a mapping does not
	 * exist.
	 */
	public Optional<MergeRequest> getMergeRequest(String headCommit) throws StorageException {
		// A missing key yields an empty optional rather than an exception.
		byte[] value = store.getWithString(createCommitHashKey(headCommit));
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/**
	 * Returns the existing {@link MergeRequest} for the given identifier.
	 */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		// Resolves in two lookups: identifier to head commit, then head commit to the stored merge
		// request.
		Optional<String> commit = getHeadCommitForMergeRequest(identifier);
		if (commit.isPresent()) {
			return getMergeRequest(commit.get());
		}
		return Optional.empty();
	}

	/**
	 * Returns all available merge requests.
	 */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		ResultListCallback<MergeRequest> result = new ResultListCallback<>();
		// Scanning only the commit-keyed entries returns each stored merge request once, since
		// each has exactly one such entry.
		store.scan(COMMIT_TO_MERGEREQUEST_PREFIX, result);
		return result.getResultOrThrowException();
	}

	/**
	 * Returns the existing headCommit for the given {@link MergeRequestIdentifier}, or an empty optional if a mapping
	 * does not exist.
	 */
	public Optional<String> getHeadCommitForMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		byte[] value = store.getWithString(createMergeRequestKey(identifier));
		return Optional.ofNullable(StringUtils.bytesToString(value));
	}

	/**
	 * Adds or overwrites the mapping for the given repository and merge request id to the given merge request object.
	 */
	public void reassociateMergeRequest(MergeRequest mergeRequest) throws StorageException {
		// The old commit entry must be dropped first; otherwise a merge request whose head moved
		// would leave a stale commit key behind that still resolves to it and shows up twice in
		// getAllMergeRequests.
		Optional<String> existingCommit = getHeadCommitForMergeRequest(mergeRequest.identifier);
		if (existingCommit.isPresent()) {
			store.removeWithString(createCommitHashKey(existingCommit.get()));
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		String headCommit = mergeRequest.sourceHead;
		// Both entries are written in one put so the two directions of the mapping are stored
		// together.
		keysValues.add(createMergeRequestKey(mergeRequest.identifier), StringUtils.stringToBytes(headCommit));
		keysValues.add(createCommitHashKey(headCommit), StorageUtils.serialize(mergeRequest));
		store.putWithStrings(keysValues);
	}

	/**
	 * Removes the mapping for the given {@link MergeRequest}.
	 */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		// Without a stored head commit there is no commit key to build, so nothing is removed; a
		// merge request absent from the index is a no-op.
		Optional<String> existingCommit = getHeadCommitForMergeRequest(identifier);
		if (existingCommit.isPresent()) {
			store.removeWithStrings(Arrays.asList(createMergeRequestKey(identifier),
					createCommitHashKey(existingCommit.get())));
		}
	}

	/**
	 * Sanitizes the repository name. Sanitization involves converting it to
	 * lower case in order to make mapping of merge request independent of the
	 * case used in query URLs and to remove url sections that may differ
	 * from the query URLs used for API calls.
	 */
	public static String sanitizeRepositoryName(String repositoryName) {
		// For example "Org/Repos/Proj" becomes "org/proj", so both URL spellings map to the same
		// key.
		return repositoryName.toLowerCase().replace("/repos/", "/");
	}

	private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
		// Example key: identifier with repository "Org/Repos/Proj" and id 42 gives
		// "m2c:org/proj#42".
		return MERGEREQUEST_TO_COMMIT_PREFIX + sanitizeRepositoryName(identifier.repositoryName) + SEPARATOR
				+ identifier.id;
	}

	private static String createCommitHashKey(String commitHash) {
		return COMMIT_TO_MERGEREQUEST_PREFIX + commitHash;
	}

}
