package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.provider.RegExFlags;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Common filter settings that are relevant for all finding calculation services. Includes blacklist filters.
 */
public class BasicFindingsFilterSettings {

	/** Description of the {@link #commit} parameter. */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.";

	/**
	 * Name of the parameter that inverts the category and group filter, so that all groups/categories except for the
	 * ones mentioned in the filter are filtered out.
	 */
	public static final String INVERT_CATEGORIES_GROUPS_FILTER = "invert";

	/** Name of the exclude regex filter parameter */
	private static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	/** Name of the regex filter parameter */
	public static final String REGEX_PARAMETER_NAME = "regex";

	/** Name of the assessment filter parameter */
	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	/** Name of the filter parameter */
	public static final String FILTER_PARAMETER_NAME = "filter";

	/** Name of the added to task filter parameter */
	private static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

	/**
	 * A commit descriptor which describes the most recent commit to pull data from. All commits equal to or before this
	 * commit are used.
	 *
	 * See {@link UnresolvedCommitDescriptorUtils} for documentation regarding the format.
	 */
	@QueryParam("t")
	@Parameter(description = TIMESTAMP_PARAMETER_DESCRIPTION)
	private UnresolvedCommitDescriptor commit;

	/** The regex filter. */
	@QueryParam(REGEX_PARAMETER_NAME)
	@Parameter(description = "The regex filter. Filters findings by this regex. Considered Fields are Message and Location. Matches will be included in the result.")
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	private Pattern regexFilter;

	/** Whether the regex filter should include or exclude findings */
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	@Parameter(description = "Whether regex excludes or includes findings.")
	private boolean excludeRegexFilter;

	/** Filter findings that already have a task assigned */
	@QueryParam(ADDED_TO_TASK_PARAMETER_NAME)
	@Parameter(description = "The added to task filter. Filter findings that already have a task assigned.")
	private boolean filterFindingsAddedToTasks;

	/** The finding category + group filter */
	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = "The finding category and group filter. Notation: category/group."
			+ "The group part is optional. If a category or group is given, all matching findings will be filtered out and not included in the result.")
	private List<String> categoryAndGroupsFilters;

	/**
	 * The boolean saying if the category and groups filters should be inverted. That means only findings having one of
	 * the mentioned category and groups will be included.
	 */
	@QueryParam(INVERT_CATEGORIES_GROUPS_FILTER)
	@Parameter(description = "Whether to invert the category and group filter.")
	private boolean invertCategoryAndGroupsFilters;

	/** The assessment filter */
	@QueryParam(ASSESSMENT_PARAMETER_NAME)
	@Parameter(description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result.")
	private List<ETrafficLightColor> assessmentFilters;

	/**
	 * Blacklist filtering option. More details can be found on {@link EBlacklistingOption}
	 */
	@QueryParam("blacklisted")
	@DefaultValue("excluded")
	@Parameter(description = "The blacklist filtering option.")
	private EBlacklistingOption blacklistingOption;

	/** Constructor */
	public BasicFindingsFilterSettings(HttpQuery query) {
		// A missing "t" parameter passes null to parseCommit, the same as in the default
		// constructor.
		commit = UnresolvedCommitDescriptorUtils.parseCommit(query.getStringParameter("t"));
		assessmentFilters = getAssessmentColors(query.getParameters().get(ASSESSMENT_PARAMETER_NAME));

		if (query.hasParameter(REGEX_PARAMETER_NAME)) {
			// The pattern is always compiled case insensitive, to match the RegExFlags annotation
			// on the field. An invalid regex throws PatternSyntaxException here.
			regexFilter = Pattern.compile(query.getStringParameter(REGEX_PARAMETER_NAME), Pattern.CASE_INSENSITIVE);
		} else {
			regexFilter = null;
		}

		// These flags come from the query and default to the values that getBooleanParameter gives
		// for an absent parameter.
		excludeRegexFilter = query.getBooleanParameter(EXCLUDE_REGEX_PARAMETER_NAME);
		filterFindingsAddedToTasks = query.getBooleanParameter(ADDED_TO_TASK_PARAMETER_NAME);
		invertCategoryAndGroupsFilters = query.getBooleanParameter(INVERT_CATEGORIES_GROUPS_FILTER);

		categoryAndGroupsFilters = getFiltersFromQuery(query);
		// An unknown value for "blacklisted" is not rejected here; the field then holds whatever
		// valueOfIgnoreCase returns for it.
		blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
				query.getStringParameter("blacklisted", "excluded"));
	}

	/** Constructor with default settings. */
	@SuppressWarnings("unused")
	public BasicFindingsFilterSettings() {
		// The default settings mirror a request with no parameters; the blacklist option is
		// EXCLUDED, as in the DefaultValue annotation.
		commit = UnresolvedCommitDescriptorUtils.parseCommit(null);
		assessmentFilters = Collections.emptyList();
		regexFilter = null;
		excludeRegexFilter = false;
		filterFindingsAddedToTasks = false;
		invertCategoryAndGroupsFilters = false;

		categoryAndGroupsFilters = Collections.emptyList();
		blacklistingOption = EBlacklistingOption.EXCLUDED;
	}

	/**
	 * Returns every value of a repeated "filter" parameter in request order, or an empty list when
	 * the parameter is absent, never null.
	 */
	private static List<String> getFiltersFromQuery(HttpQuery query) {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(FILTER_PARAMETER_NAME)) {
			// Arrays.asList gives a fixed-size view of the parameter array, so callers must not
			// add to or remove from it.
			return Arrays.asList(parameters.get(FILTER_PARAMETER_NAME));
		}

		return Collections.emptyList();
	}

	/**
	 * Converts the assessment names ignoring case. A null array gives an empty, mutable list.
	 */
	private static List<ETrafficLightColor> getAssessmentColors(String[] assessments) {
		List<ETrafficLightColor> filteredAssessments = new ArrayList<>();
		if (assessments == null) {
			return filteredAssessments;
		}

		for (String assessment : assessments) {
			ETrafficLightColor assessmentColor = EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessment);
			// An unknown color name fails the entire request with a 400, rather than being skipped
			// silently.
			if (assessmentColor == null) {
				throw new BadRequestException("Invalid filter assessment: " + assessment);
			}
			filteredAssessments.add(assessmentColor);
		}
		return filteredAssessments;
	}

	/** Assessment filters. */
	public List<ETrafficLightColor> getAssessmentFilters() {
		return assessmentFilters;
	}

	/** Regex filter. Case insensitive. */
	public Pattern getRegexFilter() {
		return regexFilter;
	}

	/** Whether to filter out findings that already have a task assigned. */
	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}

	/**
	 * Category and group filters
	 *
	 *
	 */
	public List<String> getCategoryAndGroupsFilters() {
		return categoryAndGroupsFilters;
	}

	/**
	 * Whether the filters shall be inverted, that means only the configured filters are located in the response.
	 */
	public boolean isInvertCategoryAndGroupsFilters() {
		return invertCategoryAndGroupsFilters;
	}

	/** Whether to invert the regex filter */
	public boolean isExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	/** The commit requested. */
	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	/** Blacklisting filter. */
	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}
}
