package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class MergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identifier of the MR.
	 */
	@JsonProperty("identifier")
	public final MergeRequestIdentifier identifier;

	/**
	 * The status of the MR.
	 */
	@JsonProperty("status")
	public final EMergeRequestStatus status;

	/**
	 * The title of the MR.
	 */
	@JsonProperty("title")
	public final String title;

	/**
	 * The source branch of the MR.
	 */
	@JsonProperty("sourceBranch")
	public final String sourceBranch;

	/**
	 * The head commit of the source branch.
	 */
	@JsonProperty("sourceHead")
	public final String sourceHead;

	/**
	 * The target branch of the MR.
	 */
	@JsonProperty("targetBranch")
	public final String targetBranch;

	/**
	 * The pair holds the source branch name first and the head commit second.
	 */
	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
			Pair<String, String> sourceBranchAndCommit, String targetBranch) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		this.sourceBranch = sourceBranchAndCommit.getFirst();
		this.sourceHead = sourceBranchAndCommit.getSecond();
		this.targetBranch = targetBranch;
	}

	public long getId() {
		return identifier.id;
	}

	public String getRepositoryName() {
		return identifier.repositoryName;
	}

	@Override
	public String toString() {
		return identifier.toString();
	}
}
