package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The uniform paths of the files of a project by their (lower-cased) file name, used to map paths
 * reported by external tools to uniform paths.
 */
@Index(name = PathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex, IMatchingPathsLookup {

	/** Name of the index. */
	public static final String INDEX_NAME = "path-lookup";

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the file name of the path (lower-cased) with the uniform paths of that file name
	 * that end with the given path; empty if none does.
	 */
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {
		// Candidates come only from the entry of the lower-cased file name, so paths with a
		// different file name are never returned.
		String fileName = getFileName(path);
		List<String> matches = new ArrayList<>();
		for (String candidate : getCandidates(fileName)) {
			// The match must end at a segment boundary: "src/Foo.java" matches "a/src/foo.java"
			// but not "a/mysrc/foo.java".
			if (endsWithPath(candidate, normalize(path))) {
				matches.add(candidate);
			}
		}
		if (matches.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new Pair<>(fileName, matches));
	}

	/** Returns all uniform paths that end with the given text (ignoring case). */
	public List<String> lookupSuffix(String suffix) throws StorageException {
		// Scans every entry of the index. The suffix is plain text without a segment boundary
		// check, so "oo.java" matches "src/Foo.java".
		String lowerCaseSuffix = normalize(suffix).toLowerCase(Locale.ROOT);
		List<String> result = new ArrayList<>();
		for (List<String> paths : getAllEntries().extractSecondList()) {
			for (String path : paths) {
				if (path.toLowerCase(Locale.ROOT).endsWith(lowerCaseSuffix)) {
					result.add(path);
				}
			}
		}
		return result;
	}

	@Override
	public Optional<String> lookupBestPath(String path) throws StorageException {
		// A null path yields empty, as IMatchingPathsLookup requires.
		if (path == null) {
			return Optional.empty();
		}
		return findBestPath(path, getCandidates(getFileName(path)));
	}

	/** Returns a lookup that holds all paths of the index in memory. */
	public IMatchingPathsLookup createFullLookup() throws StorageException {
		// Everything is read once here; lookups on the returned object use this map and never read
		// the store again.
		PairList<String, ArrayList<String>> entries = getAllEntries();
		Map<String, List<String>> pathsByFileName = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			pathsByFileName.put(entries.getFirst(i), entries.getSecond(i));
		}
		// An unknown file name gives an empty candidate list, and so an empty result.
		return path -> path == null ? Optional.empty()
				: findBestPath(path, pathsByFileName.getOrDefault(getFileName(path), new ArrayList<>()));
	}

	/** Adds the added uniform paths to and removes the deleted ones from their file names' entries. */
	public void updatePaths(Collection<String> addedPaths, Collection<String> deletedPaths) throws StorageException {
		Map<String, List<String>> changed = new HashMap<>();
		// The union visits each path once. A path that is both added and deleted ends up present.
		for (String path : CollectionUtils.unionSet(addedPaths, deletedPaths)) {
			String fileName = getFileName(path);
			// Each file name's list is loaded once, so several paths with the same file name edit
			// the same list.
			if (!changed.containsKey(fileName)) {
				changed.put(fileName, getCandidates(fileName));
			}
			// Removing before adding keeps each path at most once, even if it was already stored.
			changed.get(fileName).remove(path);
			if (addedPaths.contains(path)) {
				changed.get(fileName).add(path);
			}
		}
		for (Map.Entry<String, List<String>> entry : changed.entrySet()) {
			// Emptied entries are removed rather than stored empty; getCandidates treats a missing
			// entry as an empty list.
			if (entry.getValue().isEmpty()) {
				removeValues(List.of(entry.getKey()));
			} else {
				// Copied into an ArrayList, the value type of this index.
				setValue(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
		}
	}

	/** Returns the uniform paths with the given (lower-cased) file name. */
	private List<String> getCandidates(String fileName) throws StorageException {
		List<String> candidates = getValue(fileName);
		if (candidates == null) {
			// Returns a new mutable list, because updatePaths adds to and removes from the result.
			return new ArrayList<>();
		}
		return candidates;
	}

	/** Returns the candidate with the longest common trailing path, if it is unique. */
	private static Optional<String> findBestPath(String path, List<String> candidates) {
		// Compares case-insensitively, segment by segment. For "x/src/Foo.java", the candidate
		// "a/src/foo.java" shares 2 segments and "b/test/foo.java" shares 1, so the first wins.
		String[] segments = normalize(path).toLowerCase(Locale.ROOT).split("/");
		String best = null;
		int bestLength = 0;
		boolean ambiguous = false;
		for (String candidate : candidates) {
			int length = commonTrailingSegments(segments, candidate.toLowerCase(Locale.ROOT).split("/"));
			if (length > bestLength) {
				best = candidate;
				bestLength = length;
				// A longer match clears any tie found at a shorter length.
				ambiguous = false;
			} else if (length == bestLength && length > 0) {
				ambiguous = true;
			}
		}
		// best stays null when no candidate shares even the last segment.
		if (best == null || ambiguous) {
			return Optional.empty();
		}
		return Optional.of(best);
	}

	/** Returns the number of equal segments at the ends of both paths. */
	private static int commonTrailingSegments(String[] first, String[] second) {
		int count = 0;
		// Counts from the end and stops at the first differing segment or at the end of the
		// shorter path.
		while (count < first.length && count < second.length
				&& first[first.length - 1 - count].equals(second[second.length - 1 - count])) {
			count++;
		}
		return count;
	}

	/** Returns whether the uniform path ends with the path at a segment boundary (ignoring case). */
	private static boolean endsWithPath(String uniformPath, String path) {
		String lowerUniformPath = uniformPath.toLowerCase(Locale.ROOT);
		String lowerPath = path.toLowerCase(Locale.ROOT);
		if (!lowerUniformPath.endsWith(lowerPath)) {
			return false;
		}
		int start = lowerUniformPath.length() - lowerPath.length();
		// A start of 0 means the whole uniform path matched. Otherwise a '/' must come before the
		// match, so "foo.java" does not match "barfoo.java".
		return start == 0 || lowerUniformPath.charAt(start - 1) == '/';
	}

	/** Returns the lower-cased last segment of the path. */
	private static String getFileName(String path) {
		String normalized = normalize(path);
		// Without a '/', lastIndexOf gives -1 and the whole path is used, so "A\\B/Foo.JAVA" gives
		// "foo.java".
		return normalized.substring(normalized.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
	}

	/** Uses "/" as separator and removes leading "./" and "/". */
	private static String normalize(String path) {
		// Backslash separators, as in Windows paths, are turned into '/' so they match the stored
		// uniform paths.
		String normalized = path.replace('\\', '/');
		while (normalized.startsWith("./")) {
			normalized = normalized.substring(2);
		}
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		return normalized;
	}
}
