package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Matches the new {@link MatchRegion}s in the given {@link MethodRegionMatching} with regions from the old files by
 * various heuristics. The matching region contains old and new regions and those are used to make a mapping.
 */
class RegionMatcher {

	/** The method region matching. */
	private final MethodRegionMatching methodMatching;

	/** Constructor. */
	public RegionMatcher(MethodRegionMatching methodMatching) {
		this.methodMatching = methodMatching;
	}

	/**
	 * Matches the new regions with the old regions by name, by content hash and by similarity.
	 */
	public void performMatching(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
								MatchRegionCloneIndex matchRegionCloneIndex, String currentBranch,
								String parentBranch) throws StorageException {

		// Order matters: each step only considers regions left unmatched by the earlier ones, so
		// name matches win over hash matches, and hash matches win over similarity.
		matchRegionsByName();
		matchRegionsByContentHash();
		matchRegionsBySimilarity(temporaryDataIndex, matchRegionCloneIndex, currentBranch, parentBranch);
	}

	/**
	 * Matches unmatched old regions with new regions that have the same qualified name or whose origin name equals the
	 * old region's qualified name.
	 */
	private void matchRegionsByName() {
		// maps names of new regions to the regions so they can be retrieved
		// quickly for a given old region, in order to avoid looping over
		// the new regions again and again
		Map<String, MatchRegion> newRegionsByName = new HashMap<>();
		// same but with origin names
		Map<String, MatchRegion> newRegionsByOrigin = new HashMap<>();

		// collect the unmatched new regions
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			// If several unmatched new regions share a qualified or origin name, the later one
			// replaces the earlier in the map, so only the last can be matched by name.
			newRegionsByName.put(newRegion.getQualifiedName(), newRegion);

			if (newRegion.hasOriginInformation()) {
				newRegionsByOrigin.put(newRegion.getOriginQualifiedName(), newRegion);
			}
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			matchOldRegion(oldRegion, newRegionsByName, newRegionsByOrigin);
		}
	}

	private static void matchOldRegion(MatchRegion oldRegion, Map<String, MatchRegion> newRegionsByName,
									   Map<String, MatchRegion> newRegionsByOrigin) {
		if (oldRegion == null || oldRegion.isMatched()) {
			return;
		}

		// First try to find a match with the exact same name
		if (matchedRegion(newRegionsByName, oldRegion, MatchRegion::getQualifiedName)) {
			return;
		}
		// Then try to find a new region whose origin name is the name of the old region
		matchedRegion(newRegionsByOrigin, oldRegion, MatchRegion::getQualifiedName);
	}

	/**
	 * Matches all still unmatched old regions with unmatched new regions that have the same content hash.
	 */
	private void matchRegionsByContentHash() {
		Map<String, MatchRegion> newRegions = new HashMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			// If several unmatched new regions share a content hash, only the last one is a
			// candidate.
			newRegions.put(newRegion.getContentHash(), newRegion);
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}

			MatchRegion potentialMatch = newRegions.get(oldRegion.getContentHash());
			// shouldMatch rejects a candidate that is null or already matched, or that differs in
			// language or region kind.
			if (shouldMatch(oldRegion, potentialMatch)) {
				oldRegion.match(potentialMatch);
			}
		}
	}

	/**
	 * Finds a region in the given map using the provided property function and tries to match it. If the region was
	 * matched in this method, then this method returns true.
	 */
	private static boolean matchedRegion(Map<String, MatchRegion> newRegionsByProperty, MatchRegion region,
										 Function<MatchRegion, String> propertyFunction) {
		MatchRegion potentialMatch = newRegionsByProperty.get(propertyFunction.apply(region));
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
			return true;
		}
		return false;
	}

	/**
	 * Uses similarity based matching with the help of the {@link MatchRegionCloneIndex}.
	 */
	private void matchRegionsBySimilarity(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
										  MatchRegionCloneIndex matchRegionCloneIndex, String currentBranch,
										  String parentBranch) throws StorageException {
		Map<String, MatchRegion> oldRegionsByName = new HashMap<>();

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}
			oldRegionsByName.put(oldRegion.getQualifiedName(), oldRegion);

			// We use the old regions for fingerprinting, as the old region has unchanged content
			// that is useful for clone detection, whereas the new regions content may have changed which
			// makes it less suitable.
			if (oldRegion.hasContent()) {
				// Only unmatched old regions that already have content are fed to the clone index.
				matchRegionCloneIndex.insertRegion(currentBranch, parentBranch, oldRegion);
			}
		}

		// Returns only after the clone index has been filled. When this map is empty, nothing was
		// inserted.
		if (oldRegionsByName.isEmpty()) {
			// Nothing to do if there are no old regions left to match with
			// the new regions
			return;
		}

		// First make sure all unmatched regions are filled with content
		ensureRegionsHaveContent(temporaryDataIndex, currentBranch, parentBranch,
				CollectionUtils.filter(methodMatching.newRegions, region -> !region.isMatched()), true);

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			String oldRegionName = matchRegionCloneIndex.getBestMatchingRegionName(currentBranch, parentBranch,
					newRegion);
			if (oldRegionName == null) {
				continue;
			}

			MatchRegion potentialMatch = oldRegionsByName.get(oldRegionName);
			// The direction is reversed here: the new region is the one being matched, with an old
			// region as the candidate.
			if (shouldMatch(newRegion, potentialMatch)) {
				newRegion.match(potentialMatch);
			}
		}
	}

	/**
	 * Fills all given regions that have no content yet, and their matches, with their content from the temporary
	 * index.
	 */
	static void ensureRegionsHaveContent(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
										 String currentBranch, String parentBranch, List<MatchRegion> regions,
										 boolean isNew) throws StorageException {
		List<MatchRegion> incompleteRegions = new ArrayList<>();
		List<MatchRegion> incompleteOldRegions = new ArrayList<>();
		for (MatchRegion region : regions) {
			if (region.hasContent()) {
				continue;
			}
			incompleteRegions.add(region);

			// if regions are already matched, then we should also add the old region
			// so it has its content populated. Important for refactoring detection etc.
			if (region.isMatched() && !region.getMatch().hasContent()) {
				incompleteOldRegions.add(region.getMatch());
			}
		}

		loadRegionContent(temporaryDataIndex, currentBranch, parentBranch, incompleteRegions, isNew);
		loadRegionContent(temporaryDataIndex, currentBranch, parentBranch, incompleteOldRegions, !isNew);
	}

	private static void loadRegionContent(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
										  String currentBranch, String parentBranch,
										  List<MatchRegion> incompleteRegions, boolean isNew) throws StorageException {
		if (incompleteRegions.isEmpty()) {
			return;
		}

		List<MatchRegionContent> contents = temporaryDataIndex.getContentForRegions(currentBranch, parentBranch,
				incompleteRegions, isNew);
		// Relies on contents matching incompleteRegions in size and order, so that index i pairs a
		// region with its own content.
		for (int i = 0; i < incompleteRegions.size(); i++) {
			incompleteRegions.get(i).setContent(contents.get(i));
		}
	}

	private static boolean shouldMatch(MatchRegion region, MatchRegion potentialMatch) {
		// The XOR requires both regions to be MethodMatchRegion or neither; a method never pairs
		// with a non-method region.
		return potentialMatch != null && !potentialMatch.isMatched()
				&& region.getLanguage() == potentialMatch.getLanguage()
				&& (!(region instanceof MethodMatchRegion ^ potentialMatch instanceof MethodMatchRegion));
	}
}
