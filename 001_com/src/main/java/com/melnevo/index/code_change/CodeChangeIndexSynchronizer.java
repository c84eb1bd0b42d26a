package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Updates the {@link CodeChangeIndex} based on new content and code changes. Therefore matches new regions to old one
 * from the pre and merge parent. Also computes the {@link MethodInfo}s for all changed elements.
 */
@ASolmeRioProcessor
public class CodeChangeIndexSynchronizer extends CodeChangeIndexSynchronizerBase {

	/**
	 * Stores the rename detector object to be used in future jobs. Is also used to store matching regions, to avoid
	 * work on the next job.
	 */
	@ASolmeRioFieldParameter(parameter = "temporary-synchronizer-data", attribute = "rw-index", description = "Index used to temporarily store the renameDetector and unmatched regions.")
	public TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex;

	/**
	 * Index storing all available chunks in each method matching.
	 */
	@ASolmeRioFieldParameter(parameter = "match-region-clones", attribute = "rw-index", description = "Index used to temporarily store chunks for clone detection in regions.")
	public MatchRegionCloneIndex matchRegionCloneIndex;

	/**
	 * Index for lookup of rename information.
	 */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "Index used to lookup rename information.")
	public ElementHistoryIndex historyIndex;

	/**
	 * map to store all matched code regions. This map is filled from all branches and needed, since it is possible that
	 * a method is modified on two executions. (e.g. possible for different class methods).
	 */
	private final SetMap<String, MatchRegion> allNewRegionsByPath = new SetMap<>();

	/** All paths of ever matched new regions. */
	private Set<String> pathsOfMatchedNewRegions = new HashSet<>();

	/** Map of already persisted methods in this run. */
	private HashMap<String, MethodInfoContainer> methodsInfosAlreadyCollected = new HashMap<>();

	@Override
	protected void process(UnmodifiableCollection<IndexContainer> indexContainers) throws SolmeRioException {
		// Must run before the collected containers are read, otherwise data from an earlier commit
		// on this branch would be merged into this one.
		clearTemporaryIndexesIfNeeded();

		methodsInfosAlreadyCollected = temporaryDataIndex.getAlreadyCollectedMethodContainers(commit);
		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = matchOldCodeRegionsToNewOnes(
				indexContainers);
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = matchNewRegionsToAllParents(
				parentsWithMethodMatchings);
		persistResults(parentsWithMethodMatchings, methodsWithAllMatches);
	}

	/**
	 * Matches all new regions from all parent branches to all possible predecessors.
	 *
	 * @return map from new region to its matches in all parents
	 */
	private ListMap<MatchRegion, MatchedRegionWrapper> matchNewRegionsToAllParents(
			PairList<IndexContainer, MethodRegionMatching> indexesWithMethodMatchings) throws StorageException {
		ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches = new ListMap<>();
		// Starts with every added or changed path so their change regions are rewritten even if no
		// region in them matched; matched paths from origin files are added below.
		pathsOfMatchedNewRegions = new HashSet<>(getContentDelta().getAddedOrChangedKeysAsStrings());
		ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex = new ListMap<>();

		for (Pair<IndexContainer, MethodRegionMatching> indexContainerWithMatching : indexesWithMethodMatchings) {
			List<MatchRegion> parentAwareNewRegions = indexContainerWithMatching.getSecond().newRegions;

			for (MatchRegion newRegion : parentAwareNewRegions) {
				IndexContainer indexesOfParent = indexContainerWithMatching.getFirst();
				MatchRegion matchedOldRegion = newRegion.getMatch();
				addNewRegionBranchAware(newRegion);
				boolean wasRefactored = MethodInfoForRegionCreator.regionWasOnlyRefactored(newRegion, commit);

				MatchedRegionWrapper match = new MatchedRegionWrapper(matchedOldRegion, wasRefactored,
						indexesOfParent);

				methodsWithAllMatches.add(newRegion, match);
				// Only matched regions have an old region whose method info can be looked up;
				// unmatched ones still get a wrapper so every parent contributes one entry.
				if (matchedOldRegion != null) {
					pathsOfMatchedNewRegions.add(newRegion.getUniformPath());
					matchedRegionsByIndex.add(indexesOfParent, match);
				}
			}
		}

		removeMethodsAlreadyMatchedInPreviousRun(methodsWithAllMatches);
		setMethodInfosOnOldRegions(matchedRegionsByIndex);

		return methodsWithAllMatches;
	}

	/**
	 * Adds method region to existing methods. Handles duplicate methods caused by changes in multiple branches.
	 */
	private void addNewRegionBranchAware(MatchRegion newRegion) {
		String uniformPath = newRegion.getUniformPath();
		Set<MatchRegion> regionsInFile = allNewRegionsByPath.getCollectionOrEmpty(uniformPath);
		if (regionsInFile.contains(newRegion)) {
			// Equal regions from different parent branches collapse to one entry; the stored one
			// is dropped only when it has an older last change timestamp, so the newest change
			// wins before the add below.
			regionsInFile.removeIf(region -> region.equals(newRegion) &&
					region.getLastChangeTimestamp() < newRegion.getLastChangeTimestamp());
		}

		// Runs after the removal so a region not already stored is always added; an equal region
		// with a newer or equal timestamp stays stored.
		allNewRegionsByPath.add(uniformPath, newRegion);
	}

	/**
	 * Removes all regions whose number of matches differs from the number of parents, i.e. regions already matched in
	 * a previous run.
	 */
	private void removeMethodsAlreadyMatchedInPreviousRun(ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches) {
		// Every new region gets one wrapper per parent in this run, so a count different from the
		// parent count means the region was already handled earlier for this commit; with two
		// parents, a region seen only under one of them has 1 entry and is dropped.
		Set<MatchRegion> regionsAlreadyMatchedInPreviousRun = CollectionUtils.filterToSet(
				methodsWithAllMatches.getKeys(),
				region -> methodsWithAllMatches.getCollection(region).size() != getParentCommitCount());

		for (MatchRegion region : regionsAlreadyMatchedInPreviousRun) {
			methodsWithAllMatches.removeCollection(region);
		}
	}

	/**
	 * Sets the method infos for all matches old regions, if existing.
	 */
	private static void setMethodInfosOnOldRegions(ListMap<IndexContainer, MatchedRegionWrapper> matchedRegionsByIndex)
			throws StorageException {
		for (IndexContainer index : matchedRegionsByIndex.getKeys()) {
			PairList<String, OffsetBasedRegion> oldRegionsByUniformPath = new PairList<>();
			List<MatchedRegionWrapper> matchedRegions = matchedRegionsByIndex.getCollection(index);
			for (MatchedRegionWrapper entry : matchedRegions) {
				oldRegionsByUniformPath.add(entry.getOldRegion().getUniformPath(), entry.getOldRegion());
			}

			List<MethodInfo> oldMethodInfos = index.getMethodInfoIndex().getMethodInfosForExactPaths(
					oldRegionsByUniformPath);

			// The index returns one info per requested path pair in request order, so position i
			// here belongs to matchedRegions.get(i); reordering either list would attach infos to
			// the wrong regions.
			for (int i = 0; i < matchedRegions.size(); i++) {
				matchedRegions.get(i).setMethodInfo(oldMethodInfos.get(i));
			}
		}
	}

	/**
	 * Checks if a new commit was started and if so clears the temporary index. Sets current commits on index.
	 */
	private void clearTemporaryIndexesIfNeeded() throws StorageException {
		Long creationTimestamp = temporaryDataIndex.getCurrentTimestamp(commit);
		// A missing timestamp or one from another commit means a new commit started, so both
		// temporary indexes of the branch are reset; executions for the same commit keep their
		// partial results.
		if (creationTimestamp == null || !creationTimestamp.equals(commit.getTimestamp())) {
			temporaryDataIndex.clear(commit.getBranchName());
			matchRegionCloneIndex.clear(commit.getBranchName());
		}
		temporaryDataIndex.setCurrentCommit(commit);
		matchRegionCloneIndex.setCurrentCommit(commit);
	}

	/**
	 * Matches old code regions to new ones.
	 */
	private PairList<IndexContainer, MethodRegionMatching> matchOldCodeRegionsToNewOnes(
			UnmodifiableCollection<IndexContainer> indexesOfParentCommits) throws StorageException {
		// The same content and history lists are shared by all parents, so they are read once
		// before the loop.
		List<String> changedFiles = getContentDelta().getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> changedElementContents = getChangedElementContents(changedFiles);
		List<ElementHistoryEntry> changedHistoryEntries = getChangedHistoryContents(changedFiles);

		PairList<IndexContainer, MethodRegionMatching> parentsWithMethodMatchings = new PairList<>();
		for (IndexContainer indexContainer : indexesOfParentCommits) {
			MethodRegionMatching methodMatching = temporaryDataIndex.getUnmatchedRegions(commit.getBranchName(),
					indexContainer.getCommit().getBranchName());
			updateMethodMatching(changedFiles, changedElementContents, changedHistoryEntries, methodMatching,
					indexContainer.getContentIndex(), indexContainer.getCodeChangeIndex());
			matchRegions(methodMatching, indexContainer);
			detectRefactorings(indexContainer, methodMatching);
			parentsWithMethodMatchings.add(indexContainer, methodMatching);
		}

		return parentsWithMethodMatchings;
	}

	/**
	 * Gets the history entries for all changed files.
	 */
	private List<ElementHistoryEntry> getChangedHistoryContents(List<String> changedFiles) throws StorageException {
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}

		return historyIndex.getValues(changedFiles, true);
	}

	/**
	 * Gets the contents of all changed files.
	 */
	private List<TokenElementInfo> getChangedElementContents(List<String> changedFiles) throws StorageException {
		if (changedFiles.isEmpty()) {
			return new ArrayList<>();
		}

		return getContentInfoIndex().getValues(changedFiles, true);
	}

	/**
	 * Adds all content regions from the paths to the old regions of the matching.
	 */
	private void insertRegions(MethodRegionMatching methodMatching, TokenElementIndex contentIndex,
							   CodeChangeIndex codeChangeIndex, List<String> paths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(paths);
		List<ChangeRegions> changeRegions = codeChangeIndex.getValues(paths);

		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) != null) {
				insertRegions(elements.get(i), methodMatching.oldRegions, changeRegions.get(i),
						null);
			}
		}
	}

	/**
	 * Updates the method matching for a given parent.
	 */
	private void updateMethodMatching(List<String> changedFiles, List<TokenElementInfo> changedElementContents,
			List<ElementHistoryEntry> changedHistoryEntries, MethodRegionMatching methodMatching,
			TokenElementIndex oldContentIndex, CodeChangeIndex oldCodeChangeIndex) throws StorageException {
		insertNewAndOldRegionsFromContentDelta(changedFiles, changedElementContents, changedHistoryEntries,
				methodMatching, oldCodeChangeIndex, oldContentIndex);

		List<String> deletedPaths = getContentDelta().getDeletedKeysAsStrings();
		if (deletedPaths.isEmpty()) {
			return;
		}

		insertRegions(methodMatching, oldContentIndex, oldCodeChangeIndex, deletedPaths);
	}

	/**
	 * Inserts new and old regions from the content delta.
	 */
	private void insertNewAndOldRegionsFromContentDelta(List<String> changedPaths,
														List<TokenElementInfo> changedElementContents, List<ElementHistoryEntry> changedHistoryEntries,
														MethodRegionMatching methodRegionMatching, CodeChangeIndex codeChangeIndex,
														TokenElementIndex contentIndex) throws StorageException {
		if (changedPaths.isEmpty()) {
			return;
		}

		for (int i = 0; i < changedElementContents.size(); i++) {
			TokenElementInfo changedElement = changedElementContents.get(i);

			// History entries are read for the same changed paths as the contents, so index i
			// pairs each element with its origin path.
			insertRegions(changedElement, methodRegionMatching.newRegions, null,
					changedHistoryEntries.get(i).getOriginPath());
		}

		insertRegions(methodRegionMatching, contentIndex, codeChangeIndex, changedPaths);
	}

	/**
	 * Adds all content regions from the element to the target list.
	 */
	private void insertRegions(TokenElementInfo element, List<MatchRegion> targetList, ChangeRegions changeRegions,
							   String originPath) {
		// skip completely filtered files
		if (element.isFilteredCompletely()) {
			return;
		}

		// no method regions for unknown languages. Simply add the complete
		// file as an unknown method.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			// No change regions exist for new content, so the timestamp stays the commit
			// timestamp; for old content it is taken from the stored change region.
			targetList.add(fixTimestamp(
					new MatchRegion(commit.getTimestamp(), element, originPath),
					changeRegions));
			return;
		}

		CounterSet<String> idCounters = new CounterSet<>();
		List<ShallowEntity> entities = CodeChangeUtils.getRawOrShallowEntities(element);
		if (entities.isEmpty()) {
			return;
		}

		Map<String, List<IToken>> aliases = extractAliases(entities);

		// Returning false stops descending into a matched method, so nested methods are part of
		// the outer region and not separate ones; declarations without body are skipped.
		ShallowEntityTraversalUtils.traverseWithKey(entities, (pathToEntity, entity) -> {
			if (isMethodAndNotFiltered(entity, element)
					&& !entity.getSubtype().contains("declaration")) {
				MethodMatchRegion matchRegion = new MethodMatchRegion(commit.getTimestamp(), element,
						entity, pathToEntity, originPath, idCounters, aliases);
				targetList.add(fixTimestamp(matchRegion, changeRegions));
				return false;
			} else {
				return true;
			}
		});
	}

	/**
	 * Extracts the C++ alias mapping from the tokens of the first entity. Empty for other languages.
	 */
	private static Map<String, List<IToken>> extractAliases(List<ShallowEntity> entities) {
		List<IToken> tokens = entities.get(0).getAllTokens();
		// Aliases come only from C++ token streams; an entity without tokens yields no aliases.
		if (tokens.isEmpty() || tokens.get(0).getLanguage() != ELanguage.CPP) {
			return Collections.emptyMap();
		}
		return CppLanguageFeatureParser.getAliasMapping(tokens);
	}

	/**
	 * Returns whether the given shallow entity is a non-filtered method.
	 */
	private static boolean isMethodAndNotFiltered(ShallowEntity entity, TokenElementInfo element) {
		return entity.getType() == EShallowEntityType.METHOD
				&& !Deletion.isFilteredOffset(
						entity.getStartOffset(),
						element.getFilterDeletions());
	}

	/**
	 * Updates the match region with the last change timestamp of the corresponding existing change region, if change
	 * regions are given.
	 */
	private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
		if (changeRegions != null) {
			// The stored change regions are expected to contain a region for every old method,
			// since findRegion's result is used without a null check.
			ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
			matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
		}
		return matchRegion;
	}

	/**
	 * Matches method regions for changed files from new to old one for the given parent container.
	 */
	private void matchRegions(MethodRegionMatching methodMatching, IndexContainer indexContainer)
			throws StorageException {
		new RegionMatcher(methodMatching).performMatching(temporaryDataIndex,
				matchRegionCloneIndex,
				commit.getBranchName(), indexContainer.getCommit().getBranchName());
	}

	/**
	 * Detects refactoring and adjust timestamps accordingly.
	 */
	private void detectRefactorings(IndexContainer indexContainer,
									MethodRegionMatching methodMatching) throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		RefactoringDetector refactoringDetector = temporaryDataIndex.getRefactoringDetector(commit, parentBranch);
		refactoringDetector.setLogger(getLogger());

		// Renamings are detected before contents are loaded, and the timestamps are adjusted only
		// after regions have contents and entities, which that step needs.
		refactoringDetector.detectRenamingsAndLoadChangedRegions(methodMatching.newRegions);
		ensureRegionsHaveContentAndEntities(indexContainer, methodMatching);
		refactoringDetector.detectRefactoringsAndAdjustLastChangeTimestamps(methodMatching.newRegions);

		// The detector is written back so the next execution for this commit and parent continues
		// with its state.
		temporaryDataIndex.setRefactoringDetector(commit, parentBranch, refactoringDetector);
	}

	/**
	 * Ensures, that all matched new and old regions have their contents, i.e. their {@link MatchRegionContent}s are
	 * loaded, and that their methods have shallow entities.
	 *
	 * @param indexContainer Container for the parent.
	 */
	private void ensureRegionsHaveContentAndEntities(IndexContainer indexContainer,
													 MethodRegionMatching methodRegionMatching) throws StorageException {
		String parentBranch = indexContainer.getCommit().getBranchName();
		List<MatchRegion> matchedNewRegions = CollectionUtils.filter(methodRegionMatching.newRegions,
				MatchRegion::isMatched);
		List<MatchRegion> matchedOldRegions = CollectionUtils.filter(methodRegionMatching.oldRegions,
				MatchRegion::isMatched);
		RegionMatcher.ensureRegionsHaveContent(temporaryDataIndex, commit.getBranchName(), parentBranch,
				matchedNewRegions, true);
		RegionMatcher.ensureRegionsHaveContent(temporaryDataIndex, commit.getBranchName(), parentBranch,
				matchedOldRegions, false);
		// New regions load from this commit's content and their matches from the parent's; the old
		// regions use the swapped pair.
		ensureMethodsHaveShallowEntities(matchedNewRegions, getContentInfoIndex(), indexContainer.getContentIndex());
		ensureMethodsHaveShallowEntities(matchedOldRegions, indexContainer.getContentIndex(), getContentInfoIndex());
	}

	/**
	 * Persists the result of the matching.
	 */
	private void persistResults(PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings,
			ListMap<MatchRegion, MatchedRegionWrapper> methodsWithAllMatches) throws StorageException {
		for (MatchRegion newRegion : methodsWithAllMatches.getKeys()) {
			List<MatchedRegionWrapper> matchedRegions = methodsWithAllMatches.getCollection(newRegion);

			// Regions with a different count were removed earlier, so this holds unless matching
			// produced inconsistent results.
			assertNumberOfMethodPredecessors(newRegion, matchedRegions);
			MethodInfoContainer newContainerForSingleMethod = createMethodInfo(newRegion, matchedRegions);
			if (newContainerForSingleMethod == null) {
				continue;
			}
			// Containers for the same path from several executions or regions are merged, not
			// replaced.
			methodsInfosAlreadyCollected.merge(newRegion.getUniformPath(), newContainerForSingleMethod,
					MethodInfoContainer::merge);
		}

		persistMethodContainers(indexesWithRegionMatchings);

		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
		if (!newChangeValues.isEmpty()) {
			getCodeChangeIndex().setValues(newChangeValues);
		}

		removeDeletedKeys();
	}

	/**
	 * Assert that there are exactly the same number of preds as there are parents.
	 */
	private void assertNumberOfMethodPredecessors(MatchRegion newRegion, List<MatchedRegionWrapper> matchedRegions) {
		CCSMAssert.isTrue(matchedRegions.size() == getParentCommitCount(),
				"Expected equal number of parent branches and (dummy) predecessors for region " + newRegion);
	}

	private void persistMethodContainers(PairList<IndexContainer, MethodRegionMatching> indexesWithRegionMatchings)
			throws StorageException {
		for (int i = 0; i < indexesWithRegionMatchings.size(); i++) {
			IndexContainer indexContainer = indexesWithRegionMatchings.getFirst(i);
			MethodRegionMatching methodMatching = indexesWithRegionMatchings.getSecond(i);
			// Unmatched regions are saved per parent before method infos, so later executions for
			// this commit resume matching.
			persistUnmatchedRegions(methodMatching, indexContainer.getCommit().getBranchName());
		}

		PairList<String, MethodInfoContainer> allMethodInfoContainers = new PairList<>();
		for (Map.Entry<String, MethodInfoContainer> pathAndContainer : methodsInfosAlreadyCollected.entrySet()) {
			allMethodInfoContainers.add(pathAndContainer.getKey(), pathAndContainer.getValue());
		}

		/*
		 * Persist the collected method containers after each execution, so a later execution for the same commit
		 * continues with the matches already found.
		 */
		temporaryDataIndex.setAlreadyCollectedMethodContainers(commit, methodsInfosAlreadyCollected);

		getMethodInfoIndex().setValues(allMethodInfoContainers);

		// Paths that were added or changed but got no method container lose their stale infos, as
		// do deleted paths.
		removeDeletedMethodInfosExcept(allMethodInfoContainers.extractFirstList());
	}

	/**
	 * Removes all deleted keys of the current content delta from the code change index.
	 */
	private void removeDeletedKeys() throws StorageException {
		KeyDelta contentDelta = getContentDelta();
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			getCodeChangeIndex().removeValues(contentDelta.getDeletedKeysAsStrings());
		}
	}

	/**
	 * Determines the new predecessors of a method region and creates a {@link MethodInfo} based on those.
	 */
	private MethodInfoContainer createMethodInfo(MatchRegion newRegion,
			List<MatchedRegionWrapper> matchedRegions) {
		if (!ELanguage.languageHasMethods(newRegion.getLanguage()) || isEmptyMethodRegion(newRegion)) {
			return null;
		}
		MethodInfo newMethodInfo = new MethodInfoForRegionCreator(commit)
				.createMethodInfoForParents(newRegion, matchedRegions);
		MatchRegionContent matchContent = newRegion.getContent();
		if (matchContent != null) {
			newMethodInfo.setTrivial(matchContent.isTrivial());
		}
		return new MethodInfoContainer(Collections.singletonMap(newRegion, newMethodInfo));
	}

	private void removeDeletedMethodInfosExcept(Collection<String> keysToKeep) throws StorageException {
		KeyDelta contentDelta = getContentDelta();

		// delete and added but not matched to any new method
		Set<String> keysToDelete = CollectionUtils.differenceSet(
				contentDelta.getAddedOrChangedKeysAsStrings(), keysToKeep);
		keysToDelete.addAll(contentDelta.getDeletedKeysAsStrings());
		getMethodInfoIndex().removeValues(new ArrayList<>(keysToDelete));
	}

	/**
	 * A MethodInfo is empty when there are not changed methods and also no unchanged methods inside this method. Since
	 * we also count test and special methods as normal methods this will only be true if the method is completely
	 * empty.
	 */
	private static boolean isEmptyMethodRegion(MatchRegion region) {
		return region instanceof MethodMatchRegion && !((MethodMatchRegion) region).hasChildren();
	}

	/**
	 * Determines all new {@link ChangeRegions} for all changed files by merging the changed regions.
	 */
	private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();
		List<String> pathsList = new ArrayList<>(pathsOfMatchedNewRegions);
		List<ChangeRegions> existingChangeRegionsList = getCodeChangeIndex().getValues(pathsList);

		for (int i = 0; i < pathsList.size(); i++) {
			Set<MatchRegion> newRegions = allNewRegionsByPath.getCollection(pathsList.get(i));
			ChangeRegions changeRegions = createOrUpdateChangeRegions(existingChangeRegionsList.get(i), newRegions);
			newChangeValues.add(pathsList.get(i), changeRegions);
		}
		return newChangeValues;
	}

	/**
	 * Merges all new regions with the existing regions if there were already some.
	 */
	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions, Set<MatchRegion> newRegions) {
		if (newRegions == null) {
			newRegions = new HashSet<>();
		}

		// Stored regions created by this or a later commit are updated in place, since an earlier
		// execution already wrote them; otherwise a fresh set is built for this commit.
		if (oldChangeRegions != null && oldChangeRegions.getCreationTimestamp() >= commit.getTimestamp()) {
			for (MatchRegion region : newRegions) {
				oldChangeRegions.replaceRegion(new ChangeRegion(region.getStart(), region.getEnd(),
						region.getLastChangeTimestamp()));
			}
			return oldChangeRegions;
		} else {
			ChangeRegions result = new ChangeRegions(commit.getTimestamp());
			for (MatchRegion region : newRegions) {
				result.getRegions()
						.add(new ChangeRegion(region.getStart(), region.getEnd(),
								region.getLastChangeTimestamp()));
			}
			// Regions come from an unordered set, so they are sorted before storing.
			result.sortRegions();
			return result;
		}
	}

	/**
	 * Loads all shallow elements for the method regions in the list.
	 */
	private static void ensureMethodsHaveShallowEntities(List<MatchRegion> matchedRegions,
			TokenElementIndex contentIndex, TokenElementIndex matchContentIndex)
			throws StorageException {
		List<MethodMatchRegion> incompleteMethods = new ArrayList<>();
		List<MethodMatchRegion> incompleteMatchedMethods = new ArrayList<>();

		for (MatchRegion region : matchedRegions) {
			if (region instanceof MethodMatchRegion) {
				MethodMatchRegion method = (MethodMatchRegion) region;
				addMethodIfIncomplete(method, incompleteMethods);

				MethodMatchRegion matchedMethod = (MethodMatchRegion) method.getMatch();
				addMethodIfIncomplete(matchedMethod, incompleteMatchedMethods);
			}
		}

		loadShallowEntities(contentIndex, incompleteMethods);
		loadShallowEntities(matchContentIndex, incompleteMatchedMethods);
	}

	/**
	 * Adds a method to the list of incomplete methods if is has no entity.
	 */
	private static void addMethodIfIncomplete(MethodMatchRegion method,
			List<MethodMatchRegion> incompleteMethods) {
		// Regions without a path to an entity have no shallow entity to load, like whole-file
		// regions.
		if (method.getContent().getPathToEntity() != null && method.getContent().getEntity() == null) {
			incompleteMethods.add(method);
		}
	}

	/**
	 * Loads shallow entities for every method in the list and associates them with it.
	 */
	private static void loadShallowEntities(TokenElementIndex contentIndex, List<MethodMatchRegion> incompleteMethods)
			throws StorageException {
		if (incompleteMethods.isEmpty()) {
			return;
		}

		// Each file is read once even when several methods share it.
		List<String> distinctUniformPaths = incompleteMethods.stream().map(
				MatchRegion::getUniformPath).distinct().collect(Collectors.toList());
		List<TokenElementInfo> contents = contentIndex.getValues(distinctUniformPaths);
		HashMap<String, List<ShallowEntity>> shallowEntitiesForUniformPath = new HashMap<>();

		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			shallowEntitiesForUniformPath.put(distinctUniformPaths.get(i),
					CodeChangeUtils.getRawOrShallowEntities(contents.get(i)));
		}

		for (MethodMatchRegion method : incompleteMethods) {
			MethodMatchRegionContent content = method.getContent();
			ShallowEntity entity = ShallowEntityTraversalUtils.getEntityFromListWithKey(
					shallowEntitiesForUniformPath.get(method.getUniformPath()), content.getPathToEntity());
			// The path to the entity was recorded from the same content, so a missing entity means
			// the content and stored path disagree.
			CCSMAssert.isNotNull(entity, "Could not find entity " + Arrays.toString(content.getPathToEntity())
					+ " in file " + method.getUniformPath());
			content.setEntity(entity);
		}
	}

	/**
	 * Persists unmatched regions for further processing.
	 */
	private void persistUnmatchedRegions(MethodRegionMatching methodMatching, String parentBranch)
			throws StorageException {
		// remove matched old regions, we will not need them anymore
		List<MatchRegion> matchedOldRegions = CollectionUtils.filter(methodMatching.oldRegions,
				MatchRegion::isMatched);
		for (MatchRegion matchedOldRegion : matchedOldRegions) {
			matchRegionCloneIndex.removeRegion(commit.getBranchName(), parentBranch, matchedOldRegion);
		}

		List<MatchRegion> newRegionsToPersist = CollectionUtils.filter(methodMatching.newRegions,
				MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), parentBranch,
				newRegionsToPersist, true);

		List<MatchRegion> oldRegionsToPersist = CollectionUtils.filter(methodMatching.oldRegions,
				MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), parentBranch,
				oldRegionsToPersist, false);

		// Matched regions are cleared only after their contents were persisted above.
		methodMatching.removeMatchedRegions();
		temporaryDataIndex.setUnmatchedRegions(commit.getBranchName(), parentBranch, methodMatching);
	}

}
