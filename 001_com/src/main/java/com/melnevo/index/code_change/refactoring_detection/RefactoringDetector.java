package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Detects refactorings and adjusts last change timestamps accordingly.
 */
public class RefactoringDetector implements Serializable {

	private static final long serialVersionUID = 641694698987822245L;

	private final long timestamp;

	private final RenameDetector renameDetector;

	/**
	 * Key is previous region, value is matched region. A pair list is used and no map because pairs with different keys
	 * can have the same value.
	 */
	private final PairList<MatchRegion, MatchRegion> changedRegions;

	/** Caches the refactoring detector strategy per language. */
	private transient Map<ELanguage, IRefactoringDetectorStrategy<? extends MatchRegion>> refactoringDetectorCache = new HashMap<>();

	private transient ISolmeRioLogger logger;

	/**
	 * Temporal variable for all matched regions. List is set in method
	 * {@link #detectRefactoringsAndAdjustLastChangeTimestamps(List)}. All matched regions are stored to
	 * check, if methods may be a possible renaming of an already known method.
	 */
	private transient List<MatchRegion> matchedRegions;

	/** Creates RefactoringDetector with given analysis timestamp */
	public RefactoringDetector(long currentAnalysisTimestamp) {
		timestamp = currentAnalysisTimestamp;
		renameDetector = new RenameDetector();
		changedRegions = new PairList<>();
	}

	/**
	 * Searches the given regions for renamings.
	 * 
	 * If new renamings are found, all previously changed regions are matched with their previous version again and
	 * added to the given regions.
	 * 
	 * @param regions
	 *            The regions from which renaming rules are extracted.
	 */
	public void detectRenamingsAndLoadChangedRegions(List<MatchRegion> regions) {
		// Regions held back as changed are checked again only when new rename rules appear,
		// because those rules may turn earlier changes into refactorings.
		boolean newRenamingsDetected = renameDetector.detectRenames(regions);

		if (newRenamingsDetected) {
			regions.addAll(popAllChangedRegions());
		}
	}

	/**
	 * Checks for all given MatchRegions if they were changed, or if those changes are only refactorings. Sets the last
	 * change timestamp of all matched regions.
	 * 
	 * This is only allowed if MatchRegions have content!
	 */
	public void detectRefactoringsAndAdjustLastChangeTimestamps(List<MatchRegion> newRegions) {
		// Kept in a field so that isChangedRegion can give method strategies every matched method
		// from the current batch.
		this.matchedRegions = newRegions;

		for (MatchRegion newRegion : newRegions) {

			if (!newRegion.isMatched()) {
				// There is no predecessor of this region, so it cannot have had changes so far
				continue;
			}

			long changeTimestamp;

			if (isChangedRegion(newRegion)) {
				changeTimestamp = timestamp;
				// Pairs are kept so the region can be matched again and rechecked once later
				// renamings are known.
				changedRegions.add(newRegion.getMatch(), newRegion);

				// Region and previous version of it should be saved
				newRegion.setNeedsToBeSavedForRefactoringDetection(true);
				newRegion.getMatch().setNeedsToBeSavedForRefactoringDetection(true);
			} else {
				// Refactoring-only changes keep the predecessor's timestamp, so the last real
				// change is carried forward.
				changeTimestamp = newRegion.getLastChangeTimestampOfMatch();
			}

			newRegion.setLastChangeTimestamp(changeTimestamp);
		}
	}

	private List<MatchRegion> popAllChangedRegions() {
		List<MatchRegion> list = new ArrayList<>();

		for (int i = 0; i < changedRegions.size(); i++) {
			MatchRegion newRegion = changedRegions.getSecond(i);
			// The stored previous region is attached again as the match before the region is
			// handed back for another check.
			newRegion.match(changedRegions.getFirst(i));
			list.add(newRegion);
		}

		// Popping clears the list; regions still changed on the recheck are added again by the
		// detection pass.
		changedRegions.clear();
		return list;
	}

	/**
	 * Checks if the region has changed by more than refactorings. If the content is identical, nothing to do here.
	 */
	private boolean isChangedRegion(MatchRegion region) {
		CCSMAssert.isTrue(region.hasContent() && region.getMatch().hasContent(),
				"Region must have content to investigate changes!");

		if (!isChangedRegionHash(region)) {
			// A hash check alone settles the question for everything except pairs where both sides
			// are methods.
			if (!(region instanceof MethodMatchRegion) || !(region.getMatch() instanceof MethodMatchRegion)) {
				// If hashes are the same, region has not changed
				return false;
			}

			// ok, region is a method. But the parameters are not considered in the method hash, so we
			// have to separately check if the renaming changed the hash!
			if (!isChangedMethodParameterHash((MethodMatchRegion) region)) {
				// neither body nor parameters were changed by renaming
				return false;
			}
		}

		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy = getRefactorDetectionStrategy(
				region);

		if (refactoringDetectorStrategy instanceof IMethodRefactoringDetectorStrategy) {
			// Before calling containsRefactoringsOnly, matched methods are hand over to refactoring strategy
			List<MethodMatchRegion> matchedMethods = new ArrayList<>();
			// The full list of matched methods is handed to the strategy before every method
			// check, not once per batch.
			matchedRegions.stream().filter(matchedRegion -> matchedRegion instanceof MethodMatchRegion)
					.forEach(matchedRegion -> matchedMethods.add((MethodMatchRegion) matchedRegion));

			((IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy).addAllMatchedMethods(matchedMethods);
			return !((IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy)
					.containsRefactoringsOnly((MethodMatchRegion) region);
		} else if (refactoringDetectorStrategy instanceof IRegionRefactoringDetectorStrategy) {
			return !((IRegionRefactoringDetectorStrategy) refactoringDetectorStrategy)
					.containsRefactoringsOnly(region);
		}

		// Reached only for a strategy type that neither branch handles.
		CCSMAssert.fail("Unknown implementation of IRefactoringDetectorStrategy!");
		return false;
	}

	private IRefactoringDetectorStrategy<? extends MatchRegion> getRefactorDetectionStrategy(MatchRegion region) {
		// The cache is transient, so it is null after deserialization and has to be rebuilt on
		// demand.
		if (refactoringDetectorCache == null) {
			refactoringDetectorCache = new HashMap<>();
		}
		return refactoringDetectorCache.computeIfAbsent(region.getContent().getLanguage(),
				language -> RefactoringDetectorStrategyFactory
						.createRefactoringDetectorStrategy(language, renameDetector, logger));
	}

	/**
	 * Checks if the hash of the parameters is changed.
	 * 
	 * Exception: an ABAP exporter upgrade is not considered a parameter change.
	 */
	private static boolean isChangedMethodParameterHash(MethodMatchRegion region) {
		MethodMatchRegion match = (MethodMatchRegion) region.getMatch();
		if (isAbapExporterUpgrade(region, match)) {
			return false;
		}

		return !region.getParameterHash().equals(match.getParameterHash());
	}

	private static boolean isAbapExporterUpgrade(MethodMatchRegion newRegion, MethodMatchRegion oldRegion) {
		if (newRegion.getLanguage() != ELanguage.ABAP) {
			return false;
		}

		ShallowEntity oldEntity = oldRegion.getContent().getEntity();
		ShallowEntity newEntity = newRegion.getContent().getEntity();
		if (!oldEntity.getSubtype().equals("function") || !newEntity.getSubtype().equals("function")) {
			return false;
		}

		List<IToken> oldFunctionTokens = oldRegion.getContent().getEntity().ownStartTokens();
		// The old start tokens must match this exact type sequence for the pair to count as an
		// upgrade.
		return TokenStreamUtils.hasTypes(oldFunctionTokens,
				new ETokenType[] { ETokenType.FUNCTION, ETokenType.IDENTIFIER, ETokenType.DOT });
	}

	/**
	 * Checks if the hash of the content is changed.
	 */
	private static boolean isChangedRegionHash(MatchRegion region) {
		return !region.getContentHash().equals(region.getMatch().getContentHash());
	}

	/** Set logger */
	public void setLogger(ISolmeRioLogger logger) {
		this.logger = logger;
	}
}
