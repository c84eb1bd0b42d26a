package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains all information about an instance comparison computation. It keeps track of the status, creation time and
 * possible errors of the computation. It also aggregates its results, where each contributor is compared individually,
 * between local and remote instances.
 */
@ExportToTypeScript
public class InstanceComparisonComputation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";

	private static final String OPTIONS_PROPERTY = "options";

	/** Key of this computation. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * The current status of the computation. Each computation starts with {@link EInstanceComparisonStatus#IN_PROGRESS}
	 * and finishes with either {@link EInstanceComparisonStatus#SUCCESS} or {@link EInstanceComparisonStatus#FAILURE}.
	 */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** The options used to create this computation. */
	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	/** Name of the remote instance. */
	@JsonProperty("remoteInstanceName")
	private String remoteInstanceName = "";

	/** The results of the contributors outside of project contexts. */
	@JsonProperty("globalResults")
	private final List<InstanceComparisonResultBase> globalResults = new ArrayList<>();

	/** The contributors inside a project, grouped by project. */
	@JsonProperty("projectResults")
	private final ListMap<String, ProjectComparisonResult> projectResultsByProject = new ListMap<>();

	/** The time at which this process was created. */
	@JsonProperty("createdOn")
	private final long createdOn;

	/** The error message of the computation, if it encountered one. */
	@Nullable
	@JsonProperty("error")
	private String error = null;

	/**
	 * Used by Jackson for deserialization.
	 *
	 * @param id      The key that will be given to this process.
	 * @param options The options used to create this process.
	 */
	@JsonCreator
	public InstanceComparisonComputation(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options) {
		this.id = id;
		this.options = options;
		// The creation time is always taken when the constructor runs, also when Jackson rebuilds
		// a stored computation, because createdOn is not a constructor parameter.
		this.createdOn = System.currentTimeMillis();
	}

	/** Getter for {@link #options}. */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/** Getter for {@link #globalResults}. */
	public List<InstanceComparisonResultBase> getGlobalResults() {
		// The live mutable list is returned, so callers can change the results without going
		// through addGlobalResult and its empty check.
		return globalResults;
	}

	/** Getter for {@link #status}. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Getter for {@link #createdOn}. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Getter for {@link #error}. */
	public String getError() {
		return error;
	}

	/** Getter for {@link #id}. */
	public String getId() {
		return id;
	}

	/** Getter for {@link #projectResultsByProject}. */
	public ListMap<String, ProjectComparisonResult> getProjectResultsByProject() {
		// The live map is returned, so callers can add results that skip the empty check in
		// addProjectResult.
		return projectResultsByProject;
	}

	/** Setter for {@link #remoteInstanceName}. */
	public void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	/** Adds the given result to {@link #globalResults}, if it is not empty. */
	public void addGlobalResult(GlobalComparisonResult result) {
		// Empty results are dropped, so a comparison with no differences stores nothing for that
		// contributor.
		if (!result.isEmpty()) {
			globalResults.add(result);
		}
	}

	/**
	 * Adds the given result to {@link #projectResultsByProject}, if it is not empty. The entry is added to a list which
	 * belongs to the receiving entries project.
	 */
	public void addProjectResult(ProjectComparisonResult result) {
		if (!result.isEmpty()) {
			// Results of the same project are appended to one list, so several contributors of one
			// project sit side by side under its key.
			projectResultsByProject.add(result.getProject(), result);
		}
	}

	/**
	 * Sets the computation status to {@link EInstanceComparisonStatus#FAILURE} and writes an error log.
	 *
	 * @param error The exception thrown while the computation was running.
	 */
    public void setFailed(Exception error) {
        LOGGER.error("Failure during comparison computation", error);
        // Only the message is kept; the stack trace appears only in the log. The message of an
        // exception may be null, which leaves error null.
        this.error = error.getMessage();
        // The status is set last, so a reader that sees FAILURE also finds the error already
        // filled in.
        status = EInstanceComparisonStatus.FAILURE;
    }

	/** Sets the computation status to the success state. */
	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Adds inputs only existing in one instance to the global results. */
	public void addUnprocessedGlobalInputs(Collection<GlobalComparisonContributionBase> localUnprocessedInputs,
										   Collection<GlobalComparisonContributionBase> remoteUnprocessedInputs) {
		List<InstanceComparisonDiffEntry> localOnlyGlobalGeneratorNames =
				extractGeneratorNames(localUnprocessedInputs, true);
		List<InstanceComparisonDiffEntry> remoteOnlyGlobalGeneratorNames =
				extractGeneratorNames(remoteUnprocessedInputs, false);

		// The same fixed contributor label is used each time, so every call appends one more
		// separate result; an empty one is dropped.
		addGlobalResult(new GlobalComparisonResult("Comparison inputs", localOnlyGlobalGeneratorNames,
				remoteOnlyGlobalGeneratorNames, Collections.emptyList()));
	}

	/**
	 * Categorizes inputs only existing in one instance by project and adds them to {@link #projectResultsByProject}.
	 * If a project was found that only exists on one of the two instances, it is added to {@link #globalResults}.
	 */
	public void addUnprocessedProjectInputs(Collection<ProjectComparisonContributionBase> localInputs,
											Collection<ProjectComparisonContributionBase> remoteInputs) {
		Map<String, List<ProjectComparisonContributionBase>> localInputsByProject =
				localInputs.stream().collect(Collectors.groupingBy(ProjectComparisonContributionBase::getProject));
		Map<String, List<ProjectComparisonContributionBase>> remoteInputsByProject =
				remoteInputs.stream().collect(Collectors.groupingBy(ProjectComparisonContributionBase::getProject));

		List<InstanceComparisonDiffEntry> localOnlyProjectNames = new ArrayList<>();
		List<InstanceComparisonDiffEntry> remoteOnlyProjectNames = new ArrayList<>();

		// The union covers projects that have inputs on only one side as well as on both.
		Set<String> projectIds = CollectionUtils.unionSet(localInputsByProject.keySet(), remoteInputsByProject.keySet());

		for (String projectId : projectIds) {
			// This relies on project results already being added for projects seen on both
			// instances. A project with no stored result yet is treated as existing on only one
			// side, unless both sides have inputs for it.
			if (!projectResultsByProject.containsCollection(projectId)
					&& !(localInputsByProject.containsKey(projectId) && remoteInputsByProject.containsKey(projectId))) {
				// Project does not exist on one instance
				if (localInputsByProject.containsKey(projectId)) {
					localOnlyProjectNames.add(
							new InstanceComparisonDiffEntry("Project Name", projectId,
									"<not found>"));
				} else {
					// A project missing from the local map must come from the remote map, because
					// the union holds only keys of the two maps.
					remoteOnlyProjectNames.add(
							new InstanceComparisonDiffEntry("Project Name", "<not found>",
									projectId));
				}
			} else {
				// Project does exist on both instances, but produced contributors only on one of the instances
				List<InstanceComparisonDiffEntry> localOnlyGeneratorNames =
						extractGeneratorNames(
								localInputsByProject.getOrDefault(projectId, Collections.emptyList()),
								true
						);
				// getOrDefault covers projects whose leftover inputs are only on one side, which
				// gives an empty list for the other.
				List<InstanceComparisonDiffEntry> remoteOnlyGeneratorNames =
						extractGeneratorNames(
								remoteInputsByProject.getOrDefault(projectId, Collections.emptyList()),
								false
						);
				addProjectResult(new ProjectComparisonResult("Unprocessed snapshot data", projectId,
						localOnlyGeneratorNames, remoteOnlyGeneratorNames, Collections.emptyList()));
			}
		}
		// This result is built after the loop so that all one-sided projects end up in one entry;
		// it is dropped when there are none.
		addGlobalResult(new GlobalComparisonResult("Projects only in one instance", localOnlyProjectNames,
				remoteOnlyProjectNames, Collections.emptyList()));
	}

	/**
	 * Creates one diff entry per distinct contributor of the given inputs, marking it as missing on the other
	 * instance.
	 */
	private static List<InstanceComparisonDiffEntry> extractGeneratorNames(
			Collection<? extends InstanceComparisonContributionBase> unprocessedInputs, boolean isLocal) {
		List<InstanceComparisonDiffEntry> contributions = new ArrayList<>();
		// Duplicates are removed and names sorted, so each contributor appears once and the output
		// order stays stable. For example, inputs from contributors B, A, B give entries A then B.
		unprocessedInputs.stream().map(input -> input.getContributor()).distinct().sorted().forEach(
				contributor -> {
					// The real name goes in the column of the instance that has the input, and
					// "<not found>" in the other.
					if (isLocal) {
						contributions.add(
								new InstanceComparisonDiffEntry("Contributor Name", contributor,
										"<not found>"));
					} else {
						contributions.add(
								new InstanceComparisonDiffEntry("Contributor Name",
										"<not found>", contributor));
					}
				}
		);
		return contributions;
	}

}
