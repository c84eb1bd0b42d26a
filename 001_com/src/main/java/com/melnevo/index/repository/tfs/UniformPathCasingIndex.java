package com.melnevo.index.repository.tfs;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.ResultStringListCallback;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index used to store the casing of known paths for every uniform path. It can
 * be used to look up the casing for paths that newly appear during a scan,
 * based on the casing of known paths with the same (case-insensitive) parent.
 */
@Index(name = UniformPathCasingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class UniformPathCasingIndex extends IndexBase implements IProjectIndex {

	/**
	 * Cache from lower-cased parent paths to their cased form, to allow reuse
	 * across lookups.
	 */
	private final Map<String, String> uniformParentPathCasingCache = new HashMap<>();

	/** The name of this index. */
	public static final String INDEX_NAME = "path-casing";

	/** Constructor. */
	public UniformPathCasingIndex(IStore store) {
		// Passes the store to the base class, which holds it for the reads and writes below.
		super(store);
	}

	/** Adds all the given uniform paths to index. */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		// Every path is stored in one batch write.
		PairList<String, byte[]> values = new PairList<>();
		for (String uniformPath : uniformPaths) {
			// The key is the lower-cased path and the value is the path as given, so a later add
			// with different casing overwrites the earlier one.
			values.add(makeKey(uniformPath), makeValue(uniformPath));
		}
		store.putWithStrings(values);
	}

	/** Adds the given uniform path to the index. */
	public void addPath(String uniformPath) throws StorageException {
		store.putWithString(makeKey(uniformPath), makeValue(uniformPath));
	}

	/** Returns the path for the given uniform path from the index, if known. */
	private String getPath(String uniformPath) throws StorageException {
		// Lookup goes by lower-cased key, so any casing of the input finds the stored casing.
		return StringUtils.bytesToString(store.getWithString(makeKey(uniformPath)));
	}

	/** Returns all paths starting with the given prefix that are known in the index. */
	private List<String> getPathsStartingWith(String prefix) throws StorageException {
		ResultStringListCallback callback = new ResultStringListCallback();
		// Scans by lower-cased prefix, so it returns stored paths whatever their casing.
		store.scan(StringUtils.stringToBytes(makeKey(prefix)), callback);
		return callback.getResultOrThrowException();
	}

	/** Make a value for the given uniform path. */
	private static byte[] makeValue(String uniformPath) {
		return StringUtils.stringToBytes(uniformPath);
	}

	/** Make an index key from a uniform path */
	private static String makeKey(String uniformPath) {
		return uniformPath.toLowerCase();
	}

	/**
	 * Returns the known casing of the given path. For added paths without a known
	 * casing, the casing of a known parent path is applied. Otherwise the path is
	 * returned unchanged.
	 */
	public String getCasedPath(String path, ERepositoryChangeType changeType) throws RepositoryException {
		try {
			String casedPath = getPath(path);
			if (casedPath != null) {
				return casedPath;
			}

			if (changeType == ERepositoryChangeType.ADD) {
				// if we could not find an exact match for this file path itself, we see if
				// one of the parent paths was case-modified.
				for (String parent = UniformPathUtils.getParentPath(path); !StringUtils.isEmpty(parent); parent = UniformPathUtils.getParentPath(parent)) {
					String prefixCased = determineCasedParentPath(parent);
					if (prefixCased != null) {
						// found a case for the prefix, we add the suffix from the current path
						return prefixCased + path.substring(prefixCased.length());
					}
				}
			}
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

		// Reached for unknown edits and deletes, or when no ancestor is known.
		return path;
	}

	/**
	 * Returns the correctly cased absolute parent path of the given uniform
	 * parent path. It searches for paths that start with the given parent path
	 * and return the first found. If it cannot find a such it will return null.
	 * 
	 * @param parent
	 *            must be a uniform path
	 * @return null if no path starting with that parent is known in the index
	 */
	private String determineCasedParentPath(String parent) throws StorageException {
		parent = makeKey(parent);
		// The cache is never invalidated, so paths added later with a different casing do not
		// change an answer already cached.
		if (uniformParentPathCasingCache.containsKey(parent)) {
			return uniformParentPathCasingCache.get(parent);
		}
		List<String> children = getPathsStartingWith(parent);
		if (children.isEmpty()) {
			return null;
		}
		// The prefix length equals the key length, assuming lower-casing keeps the string length.
		String casedPath = children.get(0).substring(0, parent.length());
		uniformParentPathCasingCache.put(parent, casedPath);
		return casedPath;
	}
}
