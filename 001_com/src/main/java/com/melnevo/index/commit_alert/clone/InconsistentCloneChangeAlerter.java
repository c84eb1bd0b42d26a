package com.melnevo.index.commit_alert.clone;

import static org.solmerio.lib.commons.assertion.CCSMAssert.checkedCast;
import static org.solmerio.lib.commons.assertion.CCSMAssert.isFalse;
import static org.solmerio.lib.commons.assertion.CCSMAssert.isTrue;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.algorithm.UpdateableTokenListLookahead;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IStatementOracle;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.LanguageProperties;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.resource.utils.DiffUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Checks the removed clones of one commit for potentially inconsistent changes. A change is reported if
 * <ul>
 * <li>the removed clone ({@link TrackedFinding#getLocation()}) changed by more than 0 and at most
 * {@link #MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE} statements, also limited relative to the number of statements of the
 * smaller clone version, and</li>
 * <li>its first sibling clone ({@link TrackedFinding#getSiblingLocations()}) did not change.</li>
 * </ul>
 */
@ASolmeRioProcessor(description = "Creates commit alerts for potentially inconsistent clone changes.")
public class InconsistentCloneChangeAlerter extends SolmeRioProcessorBase {

	/**
	 * Ignore tokens of one of those classes.
	 */
	private static final Set<ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(ETokenClass.COMMENT, ETokenClass.WHITESPACE,
			ETokenClass.SYNTHETIC);

	/**
	 * Maximum number of changed statements allowed in this alert check.
	 */
	private static final int MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE = 5;

	/**
	 * The maximum relative statement change size given as fraction (0.5 = 50%) of the smaller clone size. Example: 10%
	 * will allow a statement change size of 2 at a clone size of 20, etc..
	 */
	private static final double MAX_RELATIVE_STATEMENT_CHANGE_SIZE = 0.5;

	/**
	 * Silently ignore all clones found in code younger than this threshold.
	 */
	private static final long AGE_THRESHOLD = DateUtils.daysToMilliseconds(7);

	/**
	 * Name of this check to mark this check as executed.
	 */
	private static final String CHECK_NAME = "clone change";

	/**
	 * The clone type id in {@link org.solmerio.engine.index.shared.TrackedFinding}
	 */
	private static final String CLONE_TYPE_ID = "Redundancy/Clones";

	/** The latest version's token elements which we need for our analysis. */
	private TokenElementIndex contentIndex;

	/** The previous version's token elements which we need for our analysis. */
	private TokenElementIndex prevContentIndex;

	/**
	 * The alert index.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-alerts", attribute = "rw-index", description = "The alert index.")
	public CommitAlertIndex commitAlertIndex;

	/**
	 * The commit currently processed.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit currently processed.")
	public CommitDescriptor commit;

	// ------------------------- Internal structures -------------------------

	/**
	 * The index containing the removed findings we analyze.
	 */
	private FindingChurnListIndex findingChurnListIndex;

	/**
	 * Cache for the previous version elements.
	 */
	private TokenElementIndexCache previousCache;

	/**
	 * Cache for the current version elements.
	 */
	private TokenElementIndexCache currentCache;

	/** Sets the index containing the removed findings. */
	@ASolmeRioParameter(name = "finding-churn-list", minOccurrences = 1, maxOccurrences = 1, description = "The finding churn index.")
	public void setFindingChurn(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") FindingChurnListIndex findingChurnListIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// The delta argument is accepted but not used; only the index is kept.
		this.findingChurnListIndex = findingChurnListIndex;
	}

	/** Sets the indexes containing files. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index.")
	public void setContentIndexes(
			@ASolmeRioAttribute(name = "r-index", description = "The index") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous version's index") TokenElementIndex prevContentIndex) {
		this.contentIndex = contentIndex;
		this.prevContentIndex = prevContentIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Other checks may already have written an entry for this commit, so extend it rather than
		// replacing it.
		CommitAlerts alerts = commitAlertIndex.getEntry(commit);
		if (alerts == null) {
			alerts = new CommitAlerts(commit);
		}

		// Execute this check only once per commit.
		if (alerts.hasBeenExecuted(CHECK_NAME)) {
			return null;
		}
		// The check is marked as executed before the analysis runs, so an empty result is still
		// stored and the check is not rerun.
		alerts.setExecuted(CHECK_NAME);

		runAnalysis(alerts);

		// The entry is written even when no alert was found, so the executed flag is persisted.
		commitAlertIndex.setEntry(alerts);
		return null;
	}

	/**
	 * Run the inconsistent clone change analysis. It compares the {@link TrackedFinding#getLocation()} (the removed
	 * clone) with the {@link TrackedFinding#getSiblingLocations()} (the remaining clone) and their adjusted locations,
	 * if present.
	 *
	 * @throws StorageException
	 */
	private void runAnalysis(CommitAlerts alerts) throws StorageException {
		FindingChurnList churnList = findingChurnListIndex.getEntry(commit);
		// No removed findings means there is nothing to compare, so the token caches are never
		// built.
		if (churnList == null || churnList.getRemovedFindings().isEmpty()) {
			return;
		}
		// The caches must exist before checkForInconsistentCloneChange and createAlert, which read
		// from them.
		prepareCaches(churnList);

		// Check all removed clones for inconsistent changes.
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			// Only removed clone findings are analyzed; other finding types are ignored.
			if (!CLONE_TYPE_ID.equals(removed.getTypeId())) {
				continue;
			}
			checkForInconsistentCloneChange(removed, alerts);
		}
	}

	/**
	 * Prepare the cache for the removed clones.
	 */
	private void prepareCaches(FindingChurnList churnList) throws StorageException {
		Set<String> preloadPaths = new HashSet<>();
		// preload: The paths of the removed clones
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (!CLONE_TYPE_ID.equals(removed.getTypeId())) {
				continue;
			}

			// Only the removed clone's own path is preloaded; sibling paths are fetched on demand
			// through the same caches.
			preloadPaths.add(removed.getLocation().getUniformPath());
		}

		List<UniformPath> uniformPathsToPreload = UniformPathCompatibilityUtil.convertCollection(preloadPaths);

		// Old and new text are both needed so that locations can be mapped between versions and
		// statements diffed.
		previousCache = new TokenElementIndexCache(prevContentIndex, uniformPathsToPreload);
		currentCache = new TokenElementIndexCache(contentIndex, uniformPathsToPreload);
	}

	/**
	 * Check whether we can mark this removed clone change as inconsistent.
	 *
	 * @param removedClone : The removed clone
	 * @throws StorageException
	 */
	private void checkForInconsistentCloneChange(TrackedFinding removedClone, CommitAlerts alerts)
			throws StorageException {
		if (!hasTextRegionLocation(removedClone)) {
			return;
		}

		// A clone whose birth commit is less than 7 days before this commit is skipped without an
		// alert.
		if (isStillYoung(removedClone)) {
			return;
		}

		// Get previous location to adjust the location to the current version.
		TextRegionLocation cloneLocation = checkedCast(removedClone.getLocation(), TextRegionLocation.class);
		TokenElementInfo oldElement = previousCache.getValue(cloneLocation.getUniformPath());
		// The clone was reported in the previous version, so its file is expected to be present
		// there.
		isTrue(oldElement != null, "Expect element for clone to exist in previous version.");

		TokenElementInfo newElement = currentCache.getValue(cloneLocation.getUniformPath());
		if (newElement == null) {
			// This element does not exist in this version.
			return;
		}

		LocationAdjuster adjuster = new LocationAdjuster(oldElement.getText(), newElement.getText());
		// A null result means the clone's own text region was edited, so its location cannot be
		// mapped to the new text.
		TextRegionLocation expectedLocation = adjuster.adjustLocation(cloneLocation);

		// Adjustment not possible b/c clone location was changed.
		if (expectedLocation == null) {
			return;
		}

		// The clone must have changed a little first; only then is its sibling checked, in
		// createAlert.
		if (isInconsistentChange(cloneLocation, oldElement, newElement, expectedLocation)) {
			createAlert(alerts, removedClone, cloneLocation, expectedLocation);
		}
	}

	/**
	 * Check whether we have a text region location as base for the potential inconsistent clone change.
	 *
	 * @param finding : The {@link TrackedFinding} to check.
	 * @return True if the finding has a text region location.
	 */
	private static boolean hasTextRegionLocation(TrackedFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation;
	}

	/**
	 * Create an alert that contains information on the clone change that seems to be inconsistent. Specifically, one
	 * clone version (sibling clone) did not change while the other did change. This means, that we have an
	 * inconsistent problem.
	 *
	 * @param alerts         : The list of alerts to add the new alert to.
	 * @param removedClone   : The clone change (removed clone)
	 * @param cloneLocation  : The location of the clone (of the removed clone)
	 * @param expectedClone  : The potentially updated clone location.
	 * @throws StorageException : If loading an element from the previous or current version fails.
	 */
	private void createAlert(CommitAlerts alerts, TrackedFinding removedClone, TextRegionLocation cloneLocation,
			TextRegionLocation expectedClone) throws StorageException {
		// The pair to compare with: always the first sibling.
		isFalse(removedClone.getSiblingLocations().isEmpty(), "Expect clone to have siblings!");
		// Only the first sibling is compared, even when the clone has several.
		TextRegionLocation sibling = checkedCast(removedClone.getSiblingLocations().get(0), TextRegionLocation.class);
		TokenElementInfo oldSiblingElement = previousCache.getValue(sibling.getUniformPath());
		isTrue(oldSiblingElement != null, "Expect element for sibling to exist in previous version.");

		TokenElementInfo newSiblingElement = currentCache.getValue(sibling.getUniformPath());
		if (newSiblingElement == null) {
			// Sibling was removed in this version.
			return;
		}

		// Get the potentially changed siblings location.
		LocationAdjuster adjuster = new LocationAdjuster(oldSiblingElement.getText(), newSiblingElement.getText());
		TextRegionLocation expectedSibling = adjuster.adjustLocation(sibling);

		// Adjustment is not possible b/c sibling location was changed.
		if (expectedSibling == null) {
			return;
		}

		// Sibling is changed, this seems "normal". (Inconsistent change requires that the second clone was not changed.)
		if (DiffUtils.isChanged(expectedSibling, oldSiblingElement, newSiblingElement)) {
			return;
		}

		// Only the file name goes into the message; the full locations are kept in the context.
		String message = "Found potential inconsistent clone change in "
				+ UniformPathUtils.getElementName(cloneLocation.getUniformPath());
		alerts.addAlert(new CommitAlert(message,
				new InconsistentCloneChangeContext(removedClone.getId(), cloneLocation, expectedClone, expectedSibling)));
	}

	/**
	 * Check whether the removed clone changed by a small, non-zero number of statements.
	 *
	 * @param oldLocation      : The original clone location
	 * @param oldElement       : The previous version's element
	 * @param newElement       : The current version's elements
	 * @param potentialCloneLocation : The expected (adjusted) location.
	 */
	private boolean isInconsistentChange(TextRegionLocation oldLocation, TokenElementInfo oldElement,
										 TokenElementInfo newElement, TextRegionLocation potentialCloneLocation) {
		List<String> oldStatements = extractCloneStatements(oldElement, oldLocation, "old");
		List<String> newStatements = extractCloneStatements(newElement, potentialCloneLocation, "new");

		// Invalid offsets or a region with no statements produce an empty list, and no alert is
		// raised.
		if (oldStatements.isEmpty() || newStatements.isEmpty()) {
			return false;
		}

		/*
		 * Check the statement change for the criterion, that the difference between both clones
		 * should be below an absolute and relative threshold.
		 */
		int absoluteChangeSize = Math.abs(oldStatements.size() - newStatements.size());
		// Dividing by the smaller count makes the ratio strict. For example, 4 old and 6 new
		// statements give 2 / 4 = 0.5, which passes, while 3 and 5 give 2 / 3, which fails.
		double relativeChangeSize = (double) absoluteChangeSize / Math.min(oldStatements.size(), newStatements.size());

		// Both limits must hold, so a 20-statement clone that grows to 26 fails the absolute limit
		// of 5.
		if (relativeChangeSize > MAX_RELATIVE_STATEMENT_CHANGE_SIZE
				|| absoluteChangeSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}

		/*
		 * We now run the diff between the old clone version and the potentially changed new location.
		 * If this diff equals 0 (so no change happened) we cannot say anything about a potentially
		 * inconsistent change -> skip this removed clone. If the diff is larger than our fixed max
		 * change threshold (see #MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE), this might be no inconsistent change
		 * but a "real" refactoring b/c the diff is too large.
		 */
		int diffScore = Diff.computeDelta(oldStatements, newStatements).getSize();
		if (diffScore == 0 || diffScore > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if this removed clone is still too young to report inconsistent clone changes.
	 */
	private boolean isStillYoung(TrackedFinding removedClone) {
		// Measured between commit timestamps in milliseconds, to match AGE_THRESHOLD.
		long age = commit.getTimestamp() - removedClone.getBirthCommit().getTimestamp();
		return age < AGE_THRESHOLD;
	}

	/**
	 * Return the list of statements of the text between the start and end offset of the {@link TextRegionLocation}.
	 *
	 * @param element         : The element to scan.
	 * @param location        : The location of a clone.
	 * @param locationDescription: The description of {@param location} used for warnings.
	 * @return The list of statements as Strings.
	 */
	private List<String> extractCloneStatements(TokenElementInfo element, TextRegionLocation location,
												String locationDescription) {
		int startOffset = location.getRawStartOffset();

		// +1 b/c endOffset is inclusive but not when using the offset to get the actual snippet.
		int endOffset = location.getRawEndOffset() + 1;

		String elementText = element.getText();
		// This guards substring against an IndexOutOfBoundsException when a location does not
		// match the text.
		if (endOffset <= startOffset || endOffset > elementText.length()) {
			getLogger().warn("Received invalid offsets [" + startOffset + "-" + endOffset + "] for " + locationDescription
					+ " element " + element.getUniformPath() + ", which has length " + elementText.length());
			return Collections.emptyList();
		}
		String textContent = elementText.substring(startOffset, endOffset);

		// Extract statements.
		List<IToken> tokens = ScannerUtils.getTokens(textContent, element.getLanguage());

		List<String> result = new ArrayList<>();
		StringBuilder currentStatement = new StringBuilder();

		IStatementOracle statementOracle = LanguageProperties.of(element.getLanguage()).getStatementOracle();
		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, 0);

		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			if (!IGNORED_TOKEN_CLASSES.contains(tokenClass)) {
				lookahead.setCurrentIndex(i);
				// End-of-statement tokens are not added to any statement. Only the statement
				// content is compared, not its terminator.
				if (statementOracle.isEndOfStatementToken(token.getType(), lookahead)) {
					// This skips empty statements, such as consecutive terminators.
					if (currentStatement.length() > 0) {
						result.add(currentStatement.toString());
						currentStatement.setLength(0);
					}
				} else {
					// Tokens are joined without separators, so formatting or comment changes alone
					// never count as a change.
					currentStatement.append(token.getText());
				}
			}
		}

		// Trailing text with no end-of-statement token is dropped and not counted as a statement.
		return result;
	}
}
