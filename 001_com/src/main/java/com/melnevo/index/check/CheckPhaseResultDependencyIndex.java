package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that tracks on which uniform paths and values the check phase results
 * of a file depended.
 *
 * For each dependency two keys are stored:
 * {@code p<phase>#-#<marker><keyword>#-#<uniformPath>} to look up the files
 * that depended on a keyword, and
 * {@code f<uniformPath>#-#<phase>#-#<marker><keyword>} to look up the keywords
 * a file depended on. The marker is {@code u} for uniform paths and {@code v}
 * for values.
 */
@Index(name = CheckPhaseResultDependencyIndex.NAME, options = EStorageOption.BRANCHED)
public class CheckPhaseResultDependencyIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "check-phase-dependencies";

	/** Separator used to split the parts of a key. */
	private static final String SEPARATOR = "#-#";

	/** Prefix of keys that consist of phase, keyword and file. */
	private static final String PHASE_KEYWORD_FILE_PREFIX = "p";

	/** Prefix of keys that consist of file, phase and keyword. */
	private static final String FILE_PHASE_KEYWORD_PREFIX = "f";

	/** Marker for uniform path dependencies. */
	private static final String UNIFORM_PATH_KEYWORD_MARKER = "u";

	/** Marker for value parameter dependencies. */
	private static final String VALUE_KEYWORD_MARKER = "v";

	/** Value to store behind the individual keys */
	private static final byte[] VALUE = new byte[] { 1 };

	/** Sole constructor */
	public CheckPhaseResultDependencyIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the dependencies of the given {@code uniformPath} with the given
	 * sets of dependencies.
	 *
	 * @param uniformPath
	 *            The uniform path for which the dependency was recorded.
	 * @param accessedUniformPaths
	 *            The set of uniform paths that the computation of this file
	 *            depended on. The key of the map is the phase that registered
	 *            the dependency.
	 * @param accessedValues
	 *            The set of values that the computation of this file depended
	 *            on. The key of the map is the phase that registered the
	 *            dependency.
	 */
	public void updateDependencies(String uniformPath,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> accessedUniformPaths,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> accessedValues) throws StorageException {
		// Each dependency yields two keys, one for each lookup direction, so both directions stay
		// in step.
		Set<String> keysToWrite = new HashSet<>();
		createKeys(uniformPath, UNIFORM_PATH_KEYWORD_MARKER, accessedUniformPaths, keysToWrite);
		createKeys(uniformPath, VALUE_KEYWORD_MARKER, accessedValues, keysToWrite);

		// Holds both the stored "f" keys and their "p" inverses, so stale keys are deleted in both
		// directions.
		Set<String> existingKeys = getKeysOfFile(uniformPath);
		Set<String> keysToDelete = CollectionUtils.differenceSet(existingKeys, keysToWrite);
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(new ArrayList<>(keysToDelete));
		}

		// Only keys not yet present are written, which avoids rewriting the store when nothing
		// changed.
		keysToWrite.removeAll(existingKeys);
		if (!keysToWrite.isEmpty()) {
			PairList<String, byte[]> keysValues = new PairList<>();
			keysToWrite.forEach(x -> keysValues.add(x, VALUE));
			store.putWithStrings(keysValues);
		}
	}

	/** Retrieves all keys of a given file path from the store. */
	private Set<String> getKeysOfFile(String uniformPath) throws StorageException {
		Set<String> existingKeys = CollectionUtils
				.mapToSet(StorageUtils.listKeysStartingWith(
						FILE_PHASE_KEYWORD_PREFIX + uniformPath + SEPARATOR, store), StringUtils::bytesToString);
		// The "p" keys are derived from the "f" keys, since a "p" key cannot be found by a path
		// prefix.
		existingKeys.addAll(invertKeys(existingKeys));
		return existingKeys;
	}

	/**
	 * Inverts the given collection of keys, in other words changes
	 * {@value #FILE_PHASE_KEYWORD_PREFIX} keys to {@value #PHASE_KEYWORD_FILE_PREFIX} keys.
	 */
	private static List<String> invertKeys(Collection<String> keys) {
		return CollectionUtils.map(keys, CheckPhaseResultDependencyIndex::invertKey);
	}

	/**
	 * Inverts the given key, in other words changes
	 * {@value #FILE_PHASE_KEYWORD_PREFIX} keys to {@value #PHASE_KEYWORD_FILE_PREFIX} keys.
	 */
	private static String invertKey(String filePhaseKeywordKey) {
		// Splits only at the first separator after the path. Example: "fa#-#P#-#vk" gives ["a",
		// "P#-#vk"] and becomes "pP#-#vk#-#a". A path containing the separator would split
		// wrongly.
		String[] fileAndPhaseKeyword =
				filePhaseKeywordKey.substring(FILE_PHASE_KEYWORD_PREFIX.length()).split(SEPARATOR, 2);
		return PHASE_KEYWORD_FILE_PREFIX + fileAndPhaseKeyword[1] + SEPARATOR + fileAndPhaseKeyword[0];
	}

	/**
	 * Adds all new keys for the given uniform path to the given result set.
	 *
	 * @param marker
	 *            one of {@link #UNIFORM_PATH_KEYWORD_MARKER} and
	 *            {@link #VALUE_KEYWORD_MARKER}.
	 */
	private static void createKeys(String uniformPath, String marker,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> keywordsByPhase, Set<String> result) {
		for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> entry : keywordsByPhase.entrySet()) {
			String phase = entry.getKey().getName();
			for (String keyword : entry.getValue()) {
				result.add(PHASE_KEYWORD_FILE_PREFIX + phase + SEPARATOR + marker + keyword + SEPARATOR + uniformPath);
				result.add(FILE_PHASE_KEYWORD_PREFIX + uniformPath + SEPARATOR + phase + SEPARATOR + marker + keyword);
			}
		}
	}

	/**
	 * Returns all paths for which the phase with the given name depended on any
	 * of the given {@code accessedValues}.
	 */
	public Set<String> getPathsForAccessedValues(String phaseName, Set<String> accessedValues)
			throws StorageException {
		return getPathsForAccessedKeywords(phaseName, accessedValues, VALUE_KEYWORD_MARKER);
	}

	/**
	 * Returns all paths for which the phase with the given name depended on any
	 * of the given {@code accessedPaths}.
	 */
	public Set<String> getPathsForAccessedUniformPaths(String phaseName, Set<String> accessedPaths)
			throws StorageException {
		return getPathsForAccessedKeywords(phaseName, accessedPaths, UNIFORM_PATH_KEYWORD_MARKER);
	}

	/**
	 * Implementation for the above two-liners.
	 *
	 * @param marker
	 *            one of {@link #UNIFORM_PATH_KEYWORD_MARKER} and
	 *            {@link #VALUE_KEYWORD_MARKER}.
	 */
	private Set<String> getPathsForAccessedKeywords(String phaseName, Set<String> accessedKeywords, String marker)
			throws StorageException {
		Set<String> result = new HashSet<>();
		// For fewer than 50 keywords one prefix scan per keyword is done; otherwise the whole
		// phase and marker range is scanned once and filtered.
		if (accessedKeywords.size() < 50) {
			for (String keyword : accessedKeywords) {
				String prefix = PHASE_KEYWORD_FILE_PREFIX + phaseName + SEPARATOR + marker + keyword + SEPARATOR;
				// The remaining key after the prefix is the uniform path of the dependent file.
				store.scanKeys(prefix,
						(key, unusedValue) -> result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix)));
			}
		} else {
			// For many accessed keywords we need to scan them all, since
			// otherwise we make tons of lookups
			String prefix = PHASE_KEYWORD_FILE_PREFIX + phaseName + SEPARATOR + marker;
			store.scanKeys(prefix, (key, unusedValue) -> {
				// The limit of 2 keeps separators inside the path, but a keyword containing the
				// separator would be cut at the wrong place.
				String[] keywordAndPath = StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix)
						.split(SEPARATOR, 2);
				if (accessedKeywords.contains(keywordAndPath[0])) {
					result.add(keywordAndPath[1]);
				}
			});
		}
		return result;
	}

	/** Removes all dependencies of the given files from the index. */
	public void removeDependenciesOfFiles(List<String> uniformPaths) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// Both the "f" keys and their "p" inverses are collected, so no lookup entry remains
			// for a removed file.
			keysToDelete.addAll(getKeysOfFile(uniformPath));
		}
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}

}
