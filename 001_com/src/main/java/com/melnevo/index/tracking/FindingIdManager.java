package com.melnevo.index.tracking;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility class that determines the properly tracked IDs for findings added in a
 * commit.
 */
public class FindingIdManager implements ISolmeRioParameterObject {

	/**
	 * Defines a placeholder ID to use when temporarily determining
	 * correspondences between finding sources during processing of changed
	 * elements
	 */
	private static final String TEMP_ID_PREFIX = "TEMP_ID";

	/**
	 * The minimum number of matching {@link EFindingIdentificationCriterion}
	 * required to assign an ID to a candidate.
	 */
	private static final int MIN_MATCHING_CRITERIA = 3;

	/**
	 * How many findings to process at once. This does not mean that so many
	 * findings will be fully processed, because <em>all</em> IDs for each
	 * candidate finding are retrieved. Then only the first N will be
	 * "determined".
	 */
	private static final int MAX_FINDING_TRACKING_BATCH_SIZE = 2000;

	@ASolmeRioFieldParameter(parameter = "finding-identification", attribute = "rw-index")
	public FindingIdentificationIndex identificationIndex;

	@ASolmeRioFieldParameter(parameter = "x-finding-blacklist", attribute = "r-index")
	public BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	private int tempIdCounter = 0;

	/** We create random salts when IDs collide because of truly identical findings */
	private final Random random = new Random();

	/**
	 * Set only by init and read by calculateId.
	 */
	private String defaultBranchName;

	/** Initializes {@link FindingIdManager} */
	public void init(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Gets the next temporary ID to use for a finding */
	public String getNextTempId() {
		// Gives "TEMP_ID0", "TEMP_ID1" and so on. The IDs are unique only within this instance.
		return TEMP_ID_PREFIX + (tempIdCounter++);
	}

	/**
	 * Determines IDs for a list of TrackedFindings which result from determining
	 * FindingDeltas.
	 */
	public Map<String, String> determineIds(List<TrackedFinding> findings,
											List<TrackedFinding> findingsAddedInBranch,
											Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit, TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex)
			throws StorageException {
		// We initialize with the IDs of the findings already added in the branch.
		Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);
		List<String> findingIdsToMaybeBlacklist = new ArrayList<>();
		Map<String, String> idMap = new HashMap<>();

		// We need to ensure that we don't process more than
		// {@link MAX_FINDING_TRACKING_BATCH_SIZE} findings at once.
		for (List<TrackedFinding> findingSubList : Lists.partition(findings, MAX_FINDING_TRACKING_BATCH_SIZE)) {
			String[][] candidatesByFindingId =
					prepareCandidatesPerFindingMap(findingSubList, trackedElementByUniformPath);
			Map<String, TrackedFinding> existingCandidateFindingsById =
					retrieveExistingFindingsForCandidates(trackedFindingsByIdIndex, candidatesByFindingId);
			// usedIds and idMap span all batches, so no two findings of this call get the same ID
			// even across batch boundaries.
			for (int i = 0; i < findingSubList.size(); i++) {
				TrackedFinding currentFinding = findingSubList.get(i);
				idMap.put(currentFinding.getId(), determineBestId(candidatesByFindingId[i], currentFinding,
						trackedFindingsByIdIndex, currentCommit, usedIds,
						existingCandidateFindingsById, findingIdsToMaybeBlacklist));
			}
		}

		// Runs once after all batches, with an empty list if nothing was reused.
		transferBlacklistIfNeeded(findingIdsToMaybeBlacklist, blacklistIndex);

		return idMap;
	}

	/**
	 * We fetch all existing findings for any of the identified candidates in bulk
	 * for faster performance.
	 */
	private static Map<String, TrackedFinding> retrieveExistingFindingsForCandidates(
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, String[][] candidatesByFindingId) throws StorageException {
		Set<String> allIds = new HashSet<>();
		for (String[] candidates : candidatesByFindingId) {
			if (candidates != null) {
				for (String candidate : candidates) {
					allIds.add(candidate);
				}
			}
		}
		List<String> allPossibleExistingFindingIds = new ArrayList<>(allIds);
		// Candidate IDs with no stored finding come back as null and are dropped. Such IDs are
		// later treated like dead findings and may be reused.
		return trackedFindingsByIdIndex.getValues(allPossibleExistingFindingIds).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));
	}

	/** How many actual ID candidates each findings has (like Map<FindingId, List<Candidates>>). */
	private String[][] prepareCandidatesPerFindingMap(List<TrackedFinding> findings,
													  Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		List<String>[] allPossibleIds = retrievePossibleIdLists(findings, trackedElementByUniformPath);
		String[][] candidatesByFindingId = new String[findings.size()][];
		for (int i = 0; i < findings.size(); i++) {
			CounterSet<String> idCandidates = new CounterSet<>();
			for (int j = 0; j < EFindingIdentificationCriterion.values().length; j++) {
				// Slots are laid out per finding and then per criterion in enum order. With 4
				// criteria, finding 2 and criterion 1 sit at slot 2 * 4 + 1 = 9.
				idCandidates.incAll(allPossibleIds[i * EFindingIdentificationCriterion.values().length + j]);
			}
			// We ensure that only ID candidates that match at least three of our criteria
			// are accepted.
			idCandidates.removeIf((key, value) -> value < MIN_MATCHING_CRITERIA);
			if (!idCandidates.getKeys().isEmpty()) {
				// The candidates are needed in order of "match quality", so we sort them
				candidatesByFindingId[i] =
						idCandidates.getKeysByValueDescending().toArray(new String[0]);
			}
		}
		return candidatesByFindingId;
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	private List<String>[] retrievePossibleIdLists(List<TrackedFinding> findings,
												   Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		// We can have multiple findings with the same identification criteria (which
		// Map<List<String>... discards) that result in different String[] results.
		// Therefore we need also need to track the original order of the keys which
		// otherwise would be lost.
		ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap = new ListMap<>();
		List<Integer> skippedIndexes = new ArrayList<>();
		int currentIndex = 0;
		for (TrackedFinding finding : findings) {
			TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
			CCSMAssert.isNotNull(element, "Expected element to be present for " + finding.getLocation().getUniformPath());
			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				Optional<String> value = criterion.calculateCriterion(finding, element);
				// this avoids an extremely common workload against our indexes
				if (!value.isPresent()) {
					// A criterion with no value still takes a slot, so every finding keeps exactly
					// one slot per criterion. The slot is filled with an empty list later, with no
					// index lookup.
					skippedIndexes.add(currentIndex++);
				} else {
					// byte[] compares by identity, so the wrapper is what lets equal criterion
					// keys from different findings collapse into one lookup that lists all their
					// slots.
					keyDeduplicationMap.add(new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value.get())),
						currentIndex++);
				}
			}
		}
		// Keys are copied once, so position i here matches position i of the lookup result and of
		// recreateFullPossibleIdLists.
		List<byte[]> criterionAndValueKeys = new ArrayList<>(
				CollectionUtils.map(keyDeduplicationMap.getKeys(), ByteArrayWrapper::getBytes));
		List<List<String>> findingIdsForCriterionValue =
				identificationIndex.getFindingIdsForCriterionValues(criterionAndValueKeys);
		return recreateFullPossibleIdLists(keyDeduplicationMap, skippedIndexes, currentIndex, criterionAndValueKeys,
				findingIdsForCriterionValue);
	}

	/**
	 * Reconstructs a possibility list per finding. This is does because we want to reuse the
	 * same String[] for each finding even with different possible IDs
	 */
	@Nonnull
	@VisibleForTesting
	static List<String>[] recreateFullPossibleIdLists(
			ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap, List<Integer> skippedIndexes,
			int currentIndex, List<byte[]> criterionAndValueKeys, List<List<String>> findingIdsForCriterionValue) {
		// Length is findings times criteria. Slots that share a key receive the same list
		// instance, so callers must not modify these lists.
		@SuppressWarnings("unchecked") List<String>[] reconstructedResult = new List[currentIndex];
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			List<Integer> entries =
					keyDeduplicationMap.getCollection(new ByteArrayWrapper(criterionAndValueKeys.get(i)));
			for (int entry : entries) {
				reconstructedResult[entry] = findingIdsForCriterionValue.get(i);
			}
		}
		for (int skippedIndex : skippedIndexes) {
			// Skipped slots get an empty list rather than null, so counting in
			// prepareCandidatesPerFindingMap needs no null check.
			reconstructedResult[skippedIndex] = CollectionUtils.emptyList();
		}
		return reconstructedResult;
	}

	/**
	 * Determines the best candidate-ID for the given finding. Will generate a new
	 * ID if no candidates match.
	 */
	private String determineBestId(String[] idCandidates, TrackedFinding finding,
								   TrackedFindingsByIdIndex trackedFindingsByIdIndex, CommitDescriptor currentCommit, Set<String> usedIds,
								   Map<String, TrackedFinding> existingFindings, List<String> findingIdToMaybeBlacklist)
			throws StorageException {

		if (idCandidates != null) {
			for (String candidateId : idCandidates) {
				if (usedIds.contains(candidateId)) {
					// ID has already been matched to another finding.
					// It is not possible to have multiple findings with
					// the same ID (internally and externally).
					continue;
				}
				// The ID is reserved before the liveness check, so an ID that belongs to a live
				// finding is also skipped by every later finding in this call.
				usedIds.add(candidateId);
				TrackedFinding existingFinding = existingFindings.get(candidateId);
				// Only a dead or unknown finding may hand its ID on. A live one keeps it.
				if (existingFinding != null && existingFinding.getDeathCommit() == null) {
					// Candidate finding is still alive, so this may not
					// be matched.
					continue;
				}
				// Reused IDs may carry false-positive markings that must follow the finding.
				findingIdToMaybeBlacklist.add(candidateId);
				// We will store this ID to assign it to the second finding
				existingFindings.put(candidateId, finding);
				return candidateId;
			}
		}

		// Reached when the row is null or every candidate is used or alive.
		return generateNewUnusedId(finding, trackedFindingsByIdIndex, currentCommit, usedIds);
	}

	/**
	 * Generate a new ID which does not exist in the {@link TrackedFindingsByIdIndex} yet or has
	 * not already been used in this branch.
	 */
	private String generateNewUnusedId(TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			CommitDescriptor currentCommit, Set<String> usedIds) throws StorageException {
		// The while loop is basically to avoid every using an already
		// existing ID.
		int salt = 0;
		while (true) {
			// The first attempt uses salt 0, which gives the reproducible ID. Only after a
			// collision do random salts make later attempts non-reproducible.
			String calculated = calculateId(finding, currentCommit, salt);
			salt = random.nextInt();
			if (usedIds.contains(calculated)) {
				continue;
			}
			// Every attempted ID is reserved, even one already in the index, so the loop never
			// retries it. It ends only with an ID that is neither used nor stored.
			usedIds.add(calculated);
			TrackedFinding existingFinding = trackedFindingsByIdIndex.getValue(calculated);
			if (existingFinding == null) {
				return calculated;
			}
		}
	}

	/** Transfers false positive markings for matched findings to their new ID. */
	private void transferBlacklistIfNeeded(List<String> candidates, FindingBlacklistIndex blacklistIndex)
			throws StorageException {
		// The result is read by position, one entry per candidate with null meaning no marking, so
		// it must be as long as candidates.
		List<FindingBlacklistInfo> blacklistInfos = crossBranchBlacklistIndex.getExistingBlacklistInfos(candidates);

		PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();

		for (int i = 0; i < candidates.size(); i++) {
			if (blacklistInfos.get(i) != null) {
				newBlackListInfos.add(candidates.get(i), blacklistInfos.get(i));
			}
		}

		blacklistIndex.setValues(newBlackListInfos);
	}

	/**
	 * Calculates the unique ID for a finding. As the results of this method must be
	 * reproducible, we cannot use random UUIDs, but must use a stable method for
	 * creating an ID that depends only on the finding and the before commit.
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit, int salt) {
		// We do not allow ID stability across changes to the default branch history.
		// We also do not allow ID stability across two different forwarding branches
		// if that situation should occur.
		String birthMarker = birthCommit.toServiceCallFormat();
		// defaultBranchName must be set through init first, or this throws. On the default branch
		// only the timestamp marks the birth. Elsewhere the full commit format is used, which
		// includes the branch.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}
		String md5Content =
				finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":" + birthMarker +
						":" + getFindingLocationDescription(finding);
		// Salt 0 adds nothing, so the first attempt equals the unsalted ID.
		if (salt != 0) {
			md5Content += ":" + salt;
		}
		// IDs must be hex strings, because createCriterionsForFindings decodes them with
		// decodeFromHex.
		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Uses all relevant location information for locating a finding.
	 */
	static String getFindingLocationDescription(IndexFinding finding) {
		ElementLocation location = finding.getLocation();

		StringBuilder description = new StringBuilder(location.getUniformPath());

		// Other location types contribute only the uniform path.
		if (location instanceof TextRegionLocation) {
			description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}

		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// Statement path elements must have text region locations, or this cast fails.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}

		return description.toString();
	}

	/**
	 * Given the updated final findings, we apply all criterion-calculations on these in order to persist their
	 * characteristics into {@link FindingIdentificationIndex}.
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
											   Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {

		SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();
		for (UniformPath uniformPath : findingsByUniformPath.getKeys()) {
			Set<TrackedFinding> findings = findingsByUniformPath.getCollection(uniformPath);
			if (CollectionUtils.isNullOrEmpty(findings)) {
				continue;
			}
			// Elements are keyed by the string form of the uniform path, matching the lookup in
			// retrievePossibleIdLists.
			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
			CCSMAssert.isNotNull(element,
					"No pre-loaded element found for " + uniformPath + ". Findings were: " + StringUtils.concat(findings
							, "\n"));
			createCriterionsForFindings(keysAndFindingIds, findings, element);
		}
		// All characteristics are merged in one call after every path is processed.
		identificationIndex.mergeCharacteristics(keysAndFindingIds);
	}

	private static void createCriterionsForFindings(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds,
													Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			// Temporary IDs must be replaced before persisting, since they are not hex and could
			// not be decoded.
			CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
					"Not expected to encounter dummy IDs at this point!");
			byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());
			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {

				criterion.calculateCriterion(finding, element).ifPresent(
						// For these, we match byte arrays to byte arrays
						value -> keysAndFindingIds
								.add(new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value)),
										new ByteArrayWrapper(binaryFindingId)));
			}
		}
	}

}
