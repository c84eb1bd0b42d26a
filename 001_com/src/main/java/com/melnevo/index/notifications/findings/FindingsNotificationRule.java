package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.tracking.FindingChurnList;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Notification rule to notify users about findings. */
@ExportToTypeScript
public class FindingsNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String RULE_NAME_PROPERTY = "ruleName";
	private static final String COMMITTERS_PROPERTY = "committers";
	private static final String PROJECTS_PROPERTY = "projects";
	private static final String TRIGGERS_PROPERTY = "triggers";
	private static final String EXCLUDED_CATEGORIES_PROPERTY = "excludedCategories";
	private static final String EXCLUDED_GROUPS_PROPERTY = "excludedGroups";

	/** The rule's name. Used to reference this rule in the notification emails. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/** All committer user names for which this notification should be considered. */
	@JsonProperty(COMMITTERS_PROPERTY)
	private final List<String> committers;

	/** The IDs or aliases of all projects for which this notification applies. */
	@JsonProperty(PROJECTS_PROPERTY)
	private final List<String> projects;

	/** The list of notification triggers. */
	@JsonProperty(TRIGGERS_PROPERTY)
	private final List<EFindingsNotificationTrigger> triggers;

	/** The categories of findings that should be excluded. */
	@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY)
	private final List<String> excludedCategories;

	/** The finding groups of findings that should be excluded. */
	@JsonProperty(EXCLUDED_GROUPS_PROPERTY)
	private final List<String> excludedGroups;

	/** Assessment colors of findings that should be excluded. */
	@JsonProperty("excludedAssessments")
	private List<String> excludedAssessments;

	/**
	 * Case-insensitive version of {@link #excludedCategories}. Is initialized
	 * every time {@link #matches} is called.
	 */
	@XStreamOmitField
	@JsonIgnore
	private CaseInsensitiveStringSet excludedCategoriesCaseInsensitive;

	/**
	 * Case-insensitive version of {@link #excludedGroups}. Is initialized
	 * every time {@link #matches} is called.
	 */
	@XStreamOmitField
	@JsonIgnore
	private CaseInsensitiveStringSet excludedGroupsCaseInsensitive;

	/** Excluded assessment colors derived from {@link #excludedAssessments}. */
	@XStreamOmitField
	@JsonIgnore
	private EnumSet<ETrafficLightColor> excludedAssessmentColors;

	/** Constructor. */
	@JsonCreator
	public FindingsNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(COMMITTERS_PROPERTY) List<String> committers,
			@JsonProperty(PROJECTS_PROPERTY) List<String> projects,
			@JsonProperty(TRIGGERS_PROPERTY) List<EFindingsNotificationTrigger> triggers,
			@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY) List<String> excludedCategories,
			@JsonProperty(EXCLUDED_GROUPS_PROPERTY) List<String> excludedGroups) {

		// excludedAssessments is not a creator parameter, so Jackson sets it from its field
		// annotation, or leaves it null if it is absent.
		this.ruleName = ruleName;
		this.committers = committers;
		this.projects = projects;
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
	}

	/** Constructor. */
	public FindingsNotificationRule(String ruleName, List<EFindingsNotificationTrigger> triggers,
			List<String> excludedCategories, List<String> excludedGroups, List<String> excludedAssessments) {

		this.ruleName = ruleName;
		// This constructor has no committer or project filters, so empty lists are used, which
		// match every committer and project.
		this.committers = new ArrayList<>();
		this.projects = new ArrayList<>();
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
		this.excludedAssessments = excludedAssessments;
	}

	/**
	 * Returns true if the given parameters represent a valid rule and
	 * notification should be sent. Essentially the rule needs to declare who to
	 * send notifications to (i.e. either projects or committers) and when this
	 * should happen (e.g. always or if new findings are found).
	 */
	public boolean matches(NotificationContext notificationContext, String committer,
			EnumSet<EFindingsNotificationTrigger> activatedTriggers, FindingChurnList findingChurnList) {
		// The lists may be null when the rule is read from JSON without them, so this check comes
		// before any list access.
		if (!isValidRule()) {
			notificationContext.getLogger().warn("Skipped invalid findings notification rule: " + getDescription()
					+ ".");
			return false;
		}
		// An empty committer list means every committer matches; the same holds for an empty
		// project list below.
		if (!committers.isEmpty() && !committers.contains(committer)) {
			return false;
		}
		// A project matches by either its ID or its alias, so a rule may name the project either
		// way.
		if (!projects.isEmpty() && !projects.contains(notificationContext.getProjectId())
				&& !projects.contains(notificationContext.getProjectAlias())) {
			return false;
		}
		// Must run before any trigger check, because isIncluded reads the case-insensitive sets
		// and the color set built here.
		initExcludeLists(notificationContext);

		// A rule with no triggers matches whenever the committer and project filters pass, even if
		// no trigger fired.
		if (triggers.isEmpty()) {
			return true;
		}
		for (EFindingsNotificationTrigger trigger : triggers) {
			// A trigger counts only if it was activated for this run and it has at least one
			// finding that the exclude lists do not remove.
			if (activatedTriggers.contains(trigger) && hasIncludedFindings(trigger, findingChurnList)) {
				return true;
			}
		}
		return false;
	}

	/** Checks if list properties exist and are valid. */
	private boolean isValidRule() {
		return committers != null && projects != null && triggers != null;
	}

	/** Returns a description of this rule that can be used in logging. */
	private String getDescription() {
		// Lists are printed as they stand, including null, which makes invalid rules visible in
		// the warning.
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		builder.append("Rule name: " + ruleName + "; ");
		builder.append("Included projects: " + projects + "; ");
		builder.append("Included committers: " + committers + "; ");
		builder.append("Included triggers: " + triggers + "; ");
		builder.append("Excluded categories: " + excludedCategories + "; ");
		builder.append("Excluded assessments: " + excludedAssessments + "; ");
		builder.append("Excluded groups: " + excludedGroups + "; ");
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Initializes the case-insensitive set of excluded categories and groups and the excluded assessment colors.
	 */
	private void initExcludeLists(NotificationContext notificationContext) {
		// Rebuilt on every call from the current lists, so any change to the exclude lists takes
		// effect at the next match; a null list means nothing is excluded.
		excludedCategoriesCaseInsensitive = new CaseInsensitiveStringSet(
				CollectionUtils.emptyIfNull(excludedCategories));
		excludedGroupsCaseInsensitive = new CaseInsensitiveStringSet(CollectionUtils.emptyIfNull(excludedGroups));
		excludedAssessmentColors = EnumSet.noneOf(ETrafficLightColor.class);

		// Replaces a null list with an empty one, so the field stays non-null for later calls and
		// for the log description.
		excludedAssessments = CollectionUtils.emptyIfNull(excludedAssessments);
		for (String assessmentString : excludedAssessments) {
			ETrafficLightColor assessment = EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessmentString);

			// Unknown color names are logged and skipped instead of failing the rule, so the
			// remaining exclusions still apply.
			if (assessment != null) {
				excludedAssessmentColors.add(assessment);
			} else {
				notificationContext.getLogger().warn("Encountered invalid excluded assessment color: "
						+ assessmentString + " - in notification rule " + this.getRuleName());
			}
		}
	}

	/**
	 * Returns true if an associated finding is included w.r.t. the rule's
	 * exclude lists.
	 */
	private boolean hasIncludedFindings(EFindingsNotificationTrigger trigger, FindingChurnList findingChurnList) {
		switch (trigger) {
		case ADDED_FINDINGS:
			// A null churn list means there are no associated findings, so the trigger does not
			// fire.
			return findingChurnList != null && hasIncludedFinding(findingChurnList.getAddedFindings());
		case FINDINGS_IN_CHANGED_CODE:
			return findingChurnList != null && hasIncludedFinding(findingChurnList.getFindingsInChangedCode());
		default:
			// The rest of the triggers don't have a list of associated findings, so the rule is always triggered.
			return true;
		}
	}

	/** Returns true if the given findings contain at least one finding that is not excluded. */
	private boolean hasIncludedFinding(Collection<TrackedFinding> findings) {
		// For an empty collection this is false, so a trigger with an empty finding list never
		// matches.
		return findings.stream().anyMatch(this::isIncluded);
	}

	/** Returns true if the given finding is not excluded w.r.t. the rule's exclude lists. */
	private boolean isIncluded(TrackedFinding trackedFinding) {
		// Exclude the finding if its category is excluded.
		boolean isExcludedByCategory = excludedCategoriesCaseInsensitive.contains(trackedFinding.getCategoryName());

		//Exclude the finding if its group is excluded.
		boolean isExcludedByGroup = excludedGroupsCaseInsensitive.contains(trackedFinding.getGroupName());

		//Exclude the finding if its assessment color is excluded.
		boolean isExcludedByAssessment = excludedAssessmentColors.contains(trackedFinding.getAssessment());

		// A finding is dropped if any one of the three lists excludes it; all three checks must
		// pass for it to be included.
		return !isExcludedByCategory && !isExcludedByGroup && !isExcludedByAssessment;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
