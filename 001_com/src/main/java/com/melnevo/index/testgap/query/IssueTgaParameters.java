package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import javax.annotation.Nullable;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parameters related to TGA requests concerning an issue.
 */
@ExportToTypeScript
public class IssueTgaParameters {
	/** Name of the auto select issue branch parameter */
	public static final String AUTO_SELECT_BRANCH_PARAMETER_NAME = "auto-select-branch";

	/** Name of the branch parameter */
	public static final String BRANCH_PARAMETER_NAME = "branch-name";
	private static final String INCLUDE_CHILD_ISSUES_PARAMETER = "include-child-issues";


	private static final String END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC = "If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately.";

	/**
	 * Whether to automatically select the issue branch. If true, the auto
	 * determined issue branch is used. If false, the request defines the branch
	 * instead.
	 */
	@JsonProperty("autoSelectBranch")
	@QueryParam(AUTO_SELECT_BRANCH_PARAMETER_NAME)
	@Parameter(description = "Will auto-select the issue branch if set to true. "
			+ "Otherwise, if given, the branchName will be used. "
			+ "As fallback the default branch will be used.")
	@DefaultValue("true")
	private boolean autoSelectBranch;

	/**
	 * The name of the branch on which the branch resources should be queried.
	 * If this is given, all issues are shown on this branch.
	 */
	@JsonProperty("branchName")
	@QueryParam(BRANCH_PARAMETER_NAME)
	@Parameter(description = END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC)
	@Nullable
	private String branchName;

	/**
	 * When this is true, all changes introduced by child issues are considered as
	 * well.
	 */
	@JsonProperty("includeChildIssues")
	@QueryParam(INCLUDE_CHILD_ISSUES_PARAMETER)
	@Parameter(description = "Will include changes introduced by child issues.")
	private boolean includeChildIssues;

	/** Constructor for Jersey. */
	@SuppressWarnings("unused")
	@JsonCreator
	public IssueTgaParameters() {
	}

	/** Constructor. */
	public IssueTgaParameters(boolean autoSelectBranch, @Nullable String branchName, boolean includeChildIssues) {
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
		this.includeChildIssues = includeChildIssues;
	}

	/**
	 * Returns whether a branch was explicitly specified, from which the data should
	 * be fetched.
	 */
	public boolean isBranchExplicitlySpecified() {
		// An explicit branch requires auto-select to be off and a non-empty name, so a blank name
		// falls back as if none were given.
		return !autoSelectBranch && !StringUtils.isEmpty(branchName);
	}

	/**
	 * @return - <code>true</code> if changes introduced by child issues are
	 *         considered as well, <code>false</code> otherwise.
	 */
	public boolean shouldIncludeChildIssues() {
		return includeChildIssues;
	}

	/**
	 * Returns the branch by the parameter definition or <code>null</code>. This is
	 * the branch on which the branch resources should be queried for in case
	 * auto-select is not active.
	 */
	public String getBranchName() {
		// Can be null; a name returned here is not necessarily in use, since
		// isBranchExplicitlySpecified also checks the auto-select flag.
		return branchName;
	}

	/** Sets the branch. */
	public void setBranchName(@Nullable String branchName) {
		this.branchName = branchName;
	}

}
