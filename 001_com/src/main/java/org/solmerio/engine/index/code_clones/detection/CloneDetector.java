package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.CloneChunk;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Finds the clones of files with the chunk indexes: equal chunks at the same distance in two places that follow each
 * other form a clone of their combined units. The clones of a file that share the same range of the file form a
 * clone class together with that range.
 */
public class CloneDetector {

	/**
	 * Chunks whose hash occurs more often are skipped (they stem from very frequent code such as closing braces and
	 * would make the detection quadratic).
	 */
	private static final int MAX_OCCURRENCES_PER_HASH = 500;

	/** The chunks by file. */
	private final CloneChunkByPathIndex byPathIndex;

	/** The chunks by hash. */
	private final CloneChunkByHashIndex byHashIndex;

	/** Cache of the chunks of the files visited during one detection. */
	private final Map<String, List<CloneChunk>> chunkCache = new HashMap<>();

	/** Constructor. */
	public CloneDetector(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex) {
		this.byPathIndex = byPathIndex;
		this.byHashIndex = byHashIndex;
	}

	/**
	 * Reports the clone classes that contain clones in the given files (each class once).
	 *
	 * @param minLength
	 *            the minimal number of normalized units of reported clones
	 * @param ignoreClonesWithinSameFile
	 *            whether clones of code in the same file are left out
	 */
	public void reportClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			boolean ignoreClonesWithinSameFile) throws SolmeRioException, StorageException {
		int chunkLength = byPathIndex.getChunkLength();
		// A class is found once from each file it touches; equal keys make it reported only once.
		Set<String> reportedClassKeys = new HashSet<>();
		for (String uniformPath : uniformPaths) {
			for (CloneClass cloneClass : detectCloneClasses(uniformPath, chunkLength, minLength,
					ignoreClonesWithinSameFile)) {
				// Checked before the key, so a rejected class never enters the reported keys.
				if (!reporter.shouldReport(cloneClass.getNormalizedLength(), cloneClass.getClones().size())) {
					continue;
				}
				if (reportedClassKeys.add(cloneClass.getKey())) {
					reporter.report(cloneClass);
				}
			}
		}
		// The cache holds only for one call, so later calls read the chunks anew.
		chunkCache.clear();
	}

	private List<CloneClass> detectCloneClasses(String uniformPath, int chunkLength, int minLength,
			boolean ignoreClonesWithinSameFile) throws StorageException {
		List<CloneChunk> chunks = getChunks(uniformPath);
		// partner file and distance (partner position - own position) -> own positions with equal chunks
		Map<String, Map<Integer, TreeSet<Integer>>> matches = new TreeMap<>();
		// Avoids asking the index again for a hash that repeats within the file.
		Map<String, PairList<String, int[]>> occurrencesByHash = new HashMap<>();
		for (CloneChunk chunk : chunks) {
			PairList<String, int[]> occurrences = occurrencesByHash.get(chunk.getHash());
			if (occurrences == null) {
				occurrences = byHashIndex.getOccurrences(chunk.getHash());
				occurrencesByHash.put(chunk.getHash(), occurrences);
			}
			// Counts positions in all files, the own file included.
			if (countPositions(occurrences) > MAX_OCCURRENCES_PER_HASH) {
				continue;
			}
			for (int i = 0; i < occurrences.size(); i++) {
				String partner = occurrences.getFirst(i);
				boolean sameFile = partner.equals(uniformPath);
				if (sameFile && ignoreClonesWithinSameFile) {
					continue;
				}
				for (int partnerPosition : occurrences.getSecond(i)) {
					// Own chunk 10 and partner chunk 40 give distance 30. Consecutive own
					// positions at one distance form a run.
					int distance = partnerPosition - chunk.getFirstUnitIndex();
					// within a file, a chunk always matches itself; other pairs are kept in both directions
					if (sameFile && distance == 0) {
						continue;
					}
					matches.computeIfAbsent(partner, key -> new TreeMap<>())
							.computeIfAbsent(distance, key -> new TreeSet<>()).add(chunk.getFirstUnitIndex());
				}
			}
		}

		// candidate pairs per partner: {own first chunk, own last chunk, distance}
		Map<String, List<int[]>> pairsByPartner = new TreeMap<>();
		for (Map.Entry<String, Map<Integer, TreeSet<Integer>>> partnerEntry : matches.entrySet()) {
			String partner = partnerEntry.getKey();
			for (Map.Entry<Integer, TreeSet<Integer>> distanceEntry : partnerEntry.getValue().entrySet()) {
				int distance = distanceEntry.getKey();
				for (int[] run : toRuns(distanceEntry.getValue())) {
					// Run [3, 7] with chunk length 5 covers units 3..11, i.e. 9 units.
					int length = run[1] - run[0] + chunkLength;
					if (length < minLength) {
						continue;
					}
					// Within one file, a distance below the length means the two ranges overlap,
					// e.g. length 9 at distance 4.
					if (partner.equals(uniformPath) && Math.abs(distance) < length) {
						// overlapping ranges of the same file are repetitions rather than clones
						continue;
					}
					pairsByPartner.computeIfAbsent(partner, key -> new ArrayList<>())
							.add(new int[] { run[0], run[1], distance });
				}
			}
		}

		// own unit range -> partner clones
		Map<String, List<Clone>> partnersByOwnRange = new LinkedHashMap<>();
		Map<String, Clone> ownCloneByRange = new HashMap<>();
		for (Map.Entry<String, List<int[]>> partnerEntry : pairsByPartner.entrySet()) {
			String partner = partnerEntry.getKey();
			for (int[] pair : removeSubsumedPairs(partnerEntry.getValue())) {
				Clone ownClone = createClone(uniformPath, chunks, pair[0], pair[1], chunkLength);
				Clone partnerClone = createClone(partner, getChunks(partner), pair[0] + pair[2], pair[1] + pair[2],
						chunkLength);
				// Null if a position lies outside the chunks now stored for the file.
				if (ownClone == null || partnerClone == null) {
					continue;
				}
				ownCloneByRange.putIfAbsent(ownClone.getKey(), ownClone);
				partnersByOwnRange.computeIfAbsent(ownClone.getKey(), key -> new ArrayList<>()).add(partnerClone);
			}
		}

		List<CloneClass> cloneClasses = new ArrayList<>();
		for (Map.Entry<String, List<Clone>> entry : partnersByOwnRange.entrySet()) {
			Clone ownClone = ownCloneByRange.get(entry.getKey());
			List<Clone> clones = new ArrayList<>();
			clones.add(ownClone);
			clones.addAll(entry.getValue());
			// Own and partner clone span the same number of chunks, so they have equal length.
			cloneClasses.add(new CloneClass(ownClone.getLengthInUnits(), clones));
		}
		return cloneClasses;
	}

	/**
	 * Removes the pairs ({own first chunk, own last chunk, distance}) with the same partner file whose own range and
	 * partner range both lie within those of a longer pair (shifted matches of repetitive code).
	 */
	private static List<int[]> removeSubsumedPairs(List<int[]> pairs) {
		List<int[]> result = new ArrayList<>();
		for (int[] pair : pairs) {
			boolean subsumed = false;
			for (int[] other : pairs) {
				// Only a strictly longer pair subsumes, so two equal pairs both stay. The check
				// compares every pair with every other: quadratic in the number of pairs.
				if (other != pair && other[1] - other[0] > pair[1] - pair[0] && other[0] <= pair[0]
						&& other[1] >= pair[1] && other[0] + other[2] <= pair[0] + pair[2]
						&& other[1] + other[2] >= pair[1] + pair[2]) {
					subsumed = true;
					break;
				}
			}
			if (!subsumed) {
				result.add(pair);
			}
		}
		return result;
	}

	private static int countPositions(PairList<String, int[]> occurrences) {
		int count = 0;
		for (int i = 0; i < occurrences.size(); i++) {
			count += occurrences.getSecond(i).length;
		}
		return count;
	}

	/** Splits the sorted positions into runs of consecutive positions ([first, last]). */
	private static List<int[]> toRuns(TreeSet<Integer> positions) {
		List<int[]> runs = new ArrayList<>();
		// With previous at -2, the first position never counts as continuing a run. Example: {2,
		// 3, 4, 8} gives [2, 4] and [8, 8].
		int start = -1;
		int previous = -2;
		for (int position : positions) {
			if (position != previous + 1) {
				if (start >= 0) {
					runs.add(new int[] { start, previous });
				}
				start = position;
			}
			previous = position;
		}
		if (start >= 0) {
			runs.add(new int[] { start, previous });
		}
		return runs;
	}

	/** Creates the clone of the units covered by the chunks first..last (null if the file changed meanwhile). */
	private static Clone createClone(String uniformPath, List<CloneChunk> chunks, int first, int last,
			int chunkLength) {
		// The positions stem from the hash index and may not fit the chunks stored by path.
		if (first < 0 || last >= chunks.size()) {
			return null;
		}
		CloneChunk firstChunk = chunks.get(first);
		CloneChunk lastChunk = chunks.get(last);
		TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath, firstChunk.getRawStartOffset(),
				lastChunk.getRawEndOffset(), firstChunk.getRawStartLine(), lastChunk.getRawEndLine());
		// Chunk first starts at unit first, and last - first + chunkLength units are covered.
		return new Clone(location, first, last - first + chunkLength);
	}

	private List<CloneChunk> getChunks(String uniformPath) throws StorageException {
		List<CloneChunk> chunks = chunkCache.get(uniformPath);
		if (chunks == null) {
			chunks = byPathIndex.getChunks(uniformPath);
			chunkCache.put(uniformPath, chunks);
		}
		return chunks;
	}
}
