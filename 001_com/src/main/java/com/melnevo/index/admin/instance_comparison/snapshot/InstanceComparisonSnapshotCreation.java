/*
 * Tracks one background snapshot run: its id, options, host instance name and creation time, plus
 * progress status, the collected global and per-project contribution inputs, a workload count, an
 * error message and linked comparison ids. A new object starts as IN_PROGRESS with empty lists.
 * The trigger sets the workload, appends inputs through the add methods, and ends with
 * setCompleted or, when an exception occurs, setFailed. Jackson field annotations cover every
 * field, including those changed after construction.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Snapshot of a comparison which is processed in the background. The status is stored in an
 * {@link InstanceComparisonSnapshotCreationIndex}.
 */
@ExportToTypeScript
public class InstanceComparisonSnapshotCreation implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String INSTANCE_NAME_PROPERTY = "instanceName";

	/** Unique id, which identifies this snapshot creation. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * Starts as IN_PROGRESS and is changed only by setCompleted or setFailed; no method sets it
	 * back to IN_PROGRESS.
	 */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonSnapshotCreationOptions options;

	@JsonProperty("globalComparisonInputs")
	private final List<GlobalComparisonContributionBase> globalComparisonInputs = new ArrayList<>();

	@JsonProperty("projectComparisonInputs")
	private final List<ProjectComparisonContributionBase> projectComparisonInputs = new ArrayList<>();

	/**
	 * Stays null unless setFailed runs. It then holds the exception's message, which can itself be
	 * null.
	 */
	@JsonProperty("error")
	private String error = null;

	/** The snapshot creation workload (number of contributions to compute). */
	@JsonProperty("workload")
	private int workload = 0;

	/** The date this snapshot creation object was created. */
	@JsonProperty("createdOn")
	private final long createdOn;

	/** The name of the computing Melnevo instance this snapshot ran on. */
	@JsonProperty(INSTANCE_NAME_PROPERTY)
	private final String instanceName;

	/** All comparisons associated with this {@link #id} snapshot. */
	@JsonProperty("associatedComparisonComputationIds")
	private final List<String> associatedComparisonComputationIds = new ArrayList<>();

	/**
	 * Only id, options and instanceName come from the constructor. createdOn is read from the
	 * system clock at construction, and status, the lists, error and workload start at their field
	 * defaults.
	 */
	@JsonCreator
	public InstanceComparisonSnapshotCreation(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonSnapshotCreationOptions options,
			@JsonProperty(INSTANCE_NAME_PROPERTY) String instanceName) {
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
		this.createdOn = System.currentTimeMillis();
	}

	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/**
	 * Appends with no check for null or duplicates; the list keeps insertion order, which for the
	 * trigger is its contributor iteration order.
	 */
	public void addGlobalComparisonContribution(GlobalComparisonContributionBase input) {
		this.globalComparisonInputs.add(input);
	}

	public void addProjectComparisonContribution(ProjectComparisonContributionBase input) {
		this.projectComparisonInputs.add(input);
	}

	/**
	 * Returns the live list, not a copy, so a caller that modifies it changes this object's state.
	 */
	public List<GlobalComparisonContributionBase> getGlobalComparisonInputs() {
		return globalComparisonInputs;
	}

	public List<ProjectComparisonContributionBase> getProjectComparisonInputs() {
		return projectComparisonInputs;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/**
	 * Not checked against the number of inputs added; the trigger sets it to the expected total
	 * before adding any input.
	 */
	public void setWorkload(int workload) {
		this.workload = workload;
	}

	public String getId() {
		return id;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void addAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.add(comparisonId);
	}

	/**
	 * List.remove(Object) removes only the first equal id, so an id added twice needs two calls,
	 * and an id not in the list is ignored.
	 */
	public void removeAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.remove(comparisonId);
	}

	/**
	 * Logs the full exception, then keeps only its message in the serialized state, so the stack
	 * trace exists only in the log.
	 */
	public void setFailed(Exception error) {
		LOGGER.error("Failure during snapshot creation", error);
		this.error = error.getMessage();
		status = EInstanceComparisonStatus.FAILURE;
	}

	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}
}
