package com.melnevo.index.findings.calculation;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods which utilize the FindingsFilterSettings in order to filter
 * findings
 */
public class FindingFilterUtils {

	/** The marker string indicating inline code in Markdown */
	private static final String INLINE_CODE_MARKDOWN_MARKER = "`";

	/**
	 * The methods removes all findings, for which either the findings category or
	 * qualified group matches one of the elements in the given filters list. If the
	 * filters are inverted, only these findings are kept.
	 *
	 * In particular ({@link BasicFindingsFilterSettings#getCategoryAndGroupsFilters()}
	 * and {@link BasicFindingsFilterSettings#isInvertCategoryAndGroupsFilters()}) hold.
	 */
	public static List<TrackedFinding> filterByCategoryAndGroups(Collection<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		// Null or empty filters mean no filtering, unless inverted, which keeps nothing.
		List<String> filters = filterSettings.getCategoryAndGroupsFilters();
		boolean invertFilters = filterSettings.isInvertCategoryAndGroupsFilters();
		if (filters != null && !filters.isEmpty()) {
			ArrayList<TrackedFinding> result = new ArrayList<>();
			for (TrackedFinding finding : findings) {
				boolean excluded = false;
				for (String filter : filters) {
					if (isFilteredOut(filter, finding)) {
						excluded = true;
						break;
					}
				}
				// Normal mode keeps findings that match no filter; inverted mode keeps only those
				// matching at least one filter.
				if (excluded == invertFilters) {
					result.add(finding);
				}
			}
			return result;
		} else if (invertFilters) {
			// Inverted with no filters yields an empty result rather than all findings.
			return new ArrayList<>();
		}
		return new ArrayList<>(findings);
	}

	/**
	 * The methods removes all findings whose assessment is contained in
	 * {@link BasicFindingsFilterSettings#getAssessmentFilters()}.
	 */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		return filterByAssessment(findings, filterSettings.getAssessmentFilters());
	}

	/**
	 * Keeps only findings for which the message, location, type id or any string
	 * property matches the regex of the given settings. If
	 * {@link BasicFindingsFilterSettings#isExcludeRegexFilter()} is specified,
	 * findings that do match the regex are removed instead.
	 * */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		return filterByRegex(findings, filterSettings.getRegexFilter(), filterSettings.isExcludeRegexFilter());
	}

	/** Matches
	 * {@link BasicFindingsFilterSettings#getCategoryAndGroupsFilters()} and
	 * {@link BasicFindingsFilterSettings#isInvertCategoryAndGroupsFilters()} */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		// Exact string equality against either the category name or the qualified group name;
		// prefixes do not match.
		return finding.getCategoryName().equals(filter)
				|| finding.getQualifiedGroupName().equals(filter);
	}

	/**
	 * Returns the subset of given findings not included in the <code>filteredAssessments</code> list.
	 */
	private static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			List<ETrafficLightColor> filteredAssessments) {
		// Without assessment filters, a copy of all findings is returned.
		if (filteredAssessments == null || filteredAssessments.size() == 0) {
			return new ArrayList<>(findings);
		}
		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!filteredAssessments.contains(finding.getAssessment())) {
				filteredFindings.add(finding);
			}
		}
		return filteredFindings;
	}

	/**
	 * Keeps only findings matching the given regex, or, if
	 * <code>excludeMatches</code> is set, removes the matching findings.
	 */
	private static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, Pattern regex,
			boolean excludeMatches) {
		// A null regex returns the same list instance, not a copy.
		if (regex == null) {
			return findings;
		}
		// Kept when "matches" differs from excludeMatches: include mode keeps matches, exclude
		// mode keeps non-matches.
		return CollectionUtils.filter(findings, (finding -> excludeMatches != isIncluded(finding, regex)));
	}

	/** The findings should be included if the pattern matches a text of the finding. */
	private static boolean isIncluded(TrackedFinding finding, Pattern pattern) {
		List<String> textsToMatch = getTextsToMatchRegex(finding);
		for (String textToMatch : textsToMatch) {
			// find() accepts a match anywhere in the text, and one matching text is enough.
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	/** Which texts to consider for a regex test. */
	private static List<String> getTextsToMatchRegex(TrackedFinding finding) {
		List<String> textsToMatch = new ArrayList<>();

		// to enable matching with the content of the original code in the finding message
		// we need to undo the markdown transformation that is applied to the finding message to fit it
		// into the melnevo ui
		String messageInMarkdown = finding.getMessage();
		// Backticks are stripped, so a message "Use `foo()`" is matched as "Use foo()".
		textsToMatch.add(messageInMarkdown.replace(INLINE_CODE_MARKDOWN_MARKER, ""));

		textsToMatch.add(finding.getLocationString());
		textsToMatch.add(finding.getTypeId());
		// Only String property values are matched; other value types are ignored.
		for (Object value : finding.getProperties().values()) {
			if (value instanceof String) {
				textsToMatch.add((String) value);
			}
		}
		return textsToMatch;
	}

	/**
	 * Keeps only findings whose blacklist rationale matches the given regex
	 * expression.
	 */
	public static List<TrackedFinding> filterByBlacklistRationale(List<TrackedFinding> findings, Pattern rationale,
			PairList<String, FindingBlacklistInfo> blacklist) {
		// A null pattern returns the input list unchanged.
		if (rationale == null) {
			return findings;
		}
		Map<String, FindingBlacklistInfo> blacklistInfoByFindingId = blacklist.toMap();
		// Expects every finding's id to have a blacklist entry, whose rationale is searched with
		// find().
		return CollectionUtils
				.filter(findings,
						finding -> rationale.matcher(blacklistInfoByFindingId.get(finding.getId()).getRationale())
								.find());
	}

	/**
	 * Filters the given <code>findings</code> such that they do not included findings added to
	 * a task as specified by the given <code>filterSettings</code>.
	 */
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, TaskIndex taskIndex,
			BasicFindingsFilterSettings filterSettings) throws StorageException {
		// When the setting is off, the input list is returned as is and the task index is not
		// read.
		if (!filterSettings.isFilterFindingsAddedToTasks()) {
			return findings;
		}
		// Collects finding ids from every task in the index.
		Set<String> relatedFindings = new HashSet<>();
		for (Task task : taskIndex.getValues(taskIndex.getAllKeys())) {
			relatedFindings.addAll(task.getFindingIds());
		}
		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!relatedFindings.contains(finding.getId())) {
				filteredFindings.add(finding);
			}
		}
		return filteredFindings;
	}

	/**
	 * Filters out all findings which are not on a direct child node of the
	 * specified qualified name.
	 */
	public static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			FindingsFilterSettings findingsFilterSettings) {
		// Without a qualified name, the input list is returned unchanged.
		if (findingsFilterSettings.getQualifiedName() == null) {
			return findings;
		}
		List<TrackedFinding> selectedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (isFindingRelevant(findingsFilterSettings.getQualifiedName(), finding)) {
				selectedFindings.add(finding);
			}
		}
		return selectedFindings;
	}

	/**
	 * A finding is relevant if its qualified name location, or one of its
	 * secondary qualified name locations, is a direct child node of the specified
	 * qualified name.
	 */
	private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
		// Secondary locations are checked only when the primary location is a qualified-name
		// location.
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			if (affectsDirectSubBlock(qualifiedName,
					((QualifiedNameLocation) finding.getLocation()).getQualifiedName())) {
				return true;
			}
			for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
				if (secondaryLocation instanceof QualifiedNameLocation && affectsDirectSubBlock(qualifiedName,
						((QualifiedNameLocation) secondaryLocation).getQualifiedName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the finding location is a direct sub-node of the specified
	 * qualified name.
	 */
	private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
		// Example: qualifiedName "a/b" with location "a/b/c" leaves "/c", one slash, so true.
		// "a/b/c/d" leaves two slashes, so false, and "a/b" itself leaves none, so false.
		if (findingLocation.startsWith(qualifiedName)) {
			findingLocation = findingLocation.replace(qualifiedName, "");
			int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
			return numberOfSubBlocks == 1;
		}
		return false;
	}
}
