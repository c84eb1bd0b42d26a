package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * This class is a simple data transfer object to share information about the current state of the repository when the
 * index builder fails.
 */
public class GitDebugInformation {
	/**
	 * The commit nodes in the tree
	 */
	@JsonProperty("commitNodes")
	public final List<TestCommitGraphNode> commitNodes;
	
	/**
	 * Pairs of string values describing commits, kept in the order given by the creator.
	 */
	@JsonProperty("gitCommitInfos")
	public final PairList<String, String> gitCommitInfos;
	
	/**
	 * Pairs of string values describing branch pointers, as given by the creator.
	 */
	@JsonProperty("gitBranchPointers")
	public final PairList<String, String> gitBranchPointers;
	
	@JsonProperty("defaultBranch")
	public final String defaultBranch;
	
	/**
	 * Lets Jackson rebuild this immutable object, since every field is final and there is no
	 * default constructor.
	 */
	@JsonCreator
	public GitDebugInformation(@JsonProperty("commitNodes") List<TestCommitGraphNode> commitNodes,
			@JsonProperty("gitCommitInfos") PairList<String, String> gitCommitInfos,
			@JsonProperty("gitBranchPointers") PairList<String, String> gitBranchPointers,
			@JsonProperty("defaultBranch") String defaultBranch) {
		this.commitNodes = commitNodes;
		this.gitCommitInfos = gitCommitInfos;
		this.gitBranchPointers = gitBranchPointers;
		this.defaultBranch = defaultBranch;
	}
}
