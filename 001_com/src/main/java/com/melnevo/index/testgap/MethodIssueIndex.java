package com.melnevo.index.testgap;

import static org.solmerio.lib.commons.collections.CollectionUtils.emptyIfNull;
import static org.solmerio.lib.commons.collections.CollectionUtils.map;
import static org.solmerio.lib.commons.collections.CollectionUtils.mapWithException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;

/** An {@link IndexBase} that maps a method to the ticket it changed in. */
@Index(name = MethodIssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIssueIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "tga-method-issue";
	/** The string used to indicate no ticket was found for a commit. */
	public static final String NO_ISSUE = "[no-issue]";
	/** The prefix used to identify path-based entries. */
	private static final String PATH_PREFIX = "path:";
	/** The prefix used to identify issue-based entries. */
	private static final String ISSUE_PREFIX = "issue:";

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the mappings between methods and issues based on the new commit.
	 * 
	 * Method relocations (e.g. caused by pure formatting changes) are included in
	 * the map of {@code changedMethods}. The mapping returned in that map contains,
	 * for each changed method, the entry for this method of the previous commit. In
	 * other words, it may contain issue IDs for which the changed method is not
	 * mapped yet.
	 * 
	 * @param timestampOfCurrentCommit
	 *            the commit timestamp in milliseconds
	 * @param deletedMethods
	 *            methods existent in the previous commit but not in the current one
	 * @param addedMethods
	 *            methods existent in the current commit but not in the previous one
	 * @param changedMethods
	 *            methods that existed in the previous commit at a different
	 *            location.
	 * @param issueIdsOfCurrentCommit
	 *            the ids of issues to which the commit is assigned
	 */
	public void updateMappings(
			List<String> issueIdsOfCurrentCommit,
			long timestampOfCurrentCommit,
			List<MethodLocation> deletedMethods,
			List<MethodLocation> addedMethods,
			Map<ChangedMethod, Map<String, Long>> changedMethods) throws StorageException {
		// Affected issues must be found before the path-based entries are rewritten below, because
		// deleted methods' issues are read from those entries.
		List<String> affectedIssueIds = calculateAffectedIssueIds(issueIdsOfCurrentCommit, deletedMethods, changedMethods);

		// Issue-based mappings are written first; updatePathBasedMappings then removes the path
		// entries this step read.
		updateIssueBasedMappings(issueIdsOfCurrentCommit, timestampOfCurrentCommit, deletedMethods, addedMethods, changedMethods, affectedIssueIds);
		updatePathBasedMappings(issueIdsOfCurrentCommit, timestampOfCurrentCommit, deletedMethods, addedMethods, changedMethods);
	}

	/**
	 * Updates the issue to method mappings of all affected issues: deleted methods
	 * are removed, added methods are mapped only for issues of the current commit
	 * and changed methods take over the mapping of their previous entry.
	 */
	private void updateIssueBasedMappings(
			List<String> issueIdsOfCurrentCommit,
			long timestampOfCurrentCommit,
			List<MethodLocation> deletedMethods,
			List<MethodLocation> addedMethods,
			Map<ChangedMethod, Map<String, Long>> changedMethods,
			List<String> affectedIssueIds) throws StorageException {
		List<Map<MethodLocation, Long>> mappings = getMappingsForIssueIds(affectedIssueIds);
		PairList<String, byte[]> dataToWrite = new PairList<>();

		for (int i = 0; i < affectedIssueIds.size(); i++) {
			String issueId = affectedIssueIds.get(i);
			// Copied into a fresh HashMap so the stored value is always a HashMap, which the
			// unchecked cast on read expects.
			HashMap<MethodLocation, Long> mapping = new HashMap<>(mappings.get(i));

			// remove deleted mappings
			for (MethodLocation deletedMethod : deletedMethods) {
				mapping.remove(deletedMethod);
			}
			
			// add new mappings
			for (MethodLocation addedMethod : addedMethods) {
				// only assign added methods if the issue is assigned to the current commit
				if (issueIdsOfCurrentCommit.contains(issueId)) {
					mapping.put(addedMethod, timestampOfCurrentCommit);
				} else {
					mapping.remove(addedMethod);
				}
			}

			// update changed mappings
			for (ChangedMethod changedMethod : changedMethods.keySet()) {
				Map<String, Long> changedMethodMapping = changedMethods.get(changedMethod);
				// The changed method keeps the timestamp of the issue's earlier entry rather than
				// the current commit's.
				if (changedMethodMapping.containsKey(issueId)) {
					// this issue is already mapped
					mapping.put(changedMethod.getNewMethod(), changedMethodMapping.get(issueId));
				}
			}

			dataToWrite.add(ISSUE_PREFIX + issueId, StorageUtils.serialize(mapping));
		}

		// All affected issues are written in one batch, including those whose mapping ended up
		// empty.
		store.putWithStrings(dataToWrite);
	}

	/**
	 * Returns the IDs of all issues whose mappings need to be updated: the issues
	 * of the current commit and the issues mapped to deleted or changed methods.
	 */
	private List<String> calculateAffectedIssueIds(
			List<String> issueIdsOfCurrentCommit,
			List<MethodLocation> deletedMethods,
			Map<ChangedMethod, Map<String, Long>> changedMethods) throws StorageException {
		// A set removes duplicate issue IDs collected from several sources.
		Set<String> affectedIssueIds = new HashSet<>(issueIdsOfCurrentCommit);
		affectedIssueIds.addAll(getIssuesFromPathBasedMappings(deletedMethods));
		changedMethods.values().stream().map(Map::keySet).forEach(affectedIssueIds::addAll);
		return new ArrayList<>(affectedIssueIds);
	}

	/**
	 * Updates the path-based mappings: removes deleted methods, maps added methods
	 * to the issues of the current commit (also if the commit has no issues
	 * assigned) and stores the mappings of changed methods.
	 */
	private void updatePathBasedMappings(List<String> issueIdsOfCurrentCommit, long timestampOfCurrentCommit,
			List<MethodLocation> deletedMethods, List<MethodLocation> addedMethods,
			Map<ChangedMethod, Map<String, Long>> changedMethods) throws StorageException {
		store.removeWithStrings(map(deletedMethods, location -> PATH_PREFIX + location.toIndexKey()));
		PairList<String, byte[]> dataToWrite = new PairList<>();
		
		for (MethodLocation addedMethod : addedMethods) {
			HashMap<String, Long> mapping = new HashMap<>();
			// With no issues on the commit, an empty map is still stored, so the method has a path
			// entry.
			issueIdsOfCurrentCommit.forEach(issueId -> mapping.put(issueId, timestampOfCurrentCommit));
			dataToWrite.add(PATH_PREFIX + addedMethod.toIndexKey(), StorageUtils.serialize(mapping));
		}
		for (ChangedMethod changedMethod : changedMethods.keySet()) {
			Map<String, Long> mapping = changedMethods.get(changedMethod);
			// Copied into a HashMap so the read side can cast the deserialized value to HashMap.
			dataToWrite.add(PATH_PREFIX + changedMethod.getNewMethod().toIndexKey(), StorageUtils.serialize(new HashMap<>(mapping)));
		}
		
		store.putWithStrings(dataToWrite);
	}
	
	/**
	 * Returns the issue ID to timestamp mapping for a list of locations. If there
	 * are no issues mapped to a specific location, then a map without entries is
	 * returned.
	 */
	List<Map<String, Long>> getMappingsForLocations(List<MethodLocation> locations) throws StorageException {
		List<byte[]> rawData = store.getWithStrings(map(locations, location -> {
			if (location == null) {
				// no predecessor location
				return "";
			}
			return PATH_PREFIX + location.toIndexKey();
		}));
		List<HashMap<String, Long>> mappings = mapWithException(rawData,
				bytes -> (HashMap<String, Long>) StorageUtils.deserialize(bytes));
		// Locations without a stored entry yield an empty map, keeping one result per input
		// location in order.
		return map(mappings, map -> emptyIfNull(map, HashMap::new));
	}

	/** Returns the issue ID to timestamp mapping for a location. */
	Map<String, Long> getMappingForLocation(MethodLocation location) throws StorageException {
		// Unlike the batch variant, this may return null when no entry exists.
		return StorageUtils.deserialize(store.getWithString(PATH_PREFIX + location.toIndexKey()));
	}

	/**
	 * Returns all the current mappings from methodLocations to TIMESTAMPS for the
	 * provided issue IDs.
	 */
	public List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<String> issueIds) throws StorageException {
		List<byte[]> rawData = store.getWithStrings(map(issueIds, issueId -> ISSUE_PREFIX + issueId));
		List<HashMap<MethodLocation, Long>> mappings = mapWithException(rawData,
				bytes -> (HashMap<MethodLocation, Long>) StorageUtils.deserialize(bytes));
		// One map per issue ID in input order; unknown issues yield an empty map.
		return map(mappings, map -> emptyIfNull(map, HashMap::new));
	}

	/**
	 * Returns a set of all the IDs of issues, currently mapped to the provided
	 * methodLocations (from path-based mappings).
	 */
	public Set<String> getIssuesFromPathBasedMappings(List<MethodLocation> methods) throws StorageException {
		return getMappingsForLocations(methods).stream()
				.flatMap(mapping -> mapping.keySet().stream())
				.collect(Collectors.toSet());
	}
	
	/**
	 * Returns a map of all the current mappings from methodLocations to TIMESTAMPS
	 * for provided issue ID.
	 */
	public Map<MethodLocation, Long> getMappingForIssueId(String issueId) throws StorageException {
		// May return null when the issue has no entry.
		return StorageUtils.deserialize(store.getWithString(ISSUE_PREFIX + issueId));
	}
}
