package org.solmerio.engine.index.core;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Describes a job to run: a trigger of a project, the commit it was scheduled for and a parameter
 * (its meaning depends on the trigger, e.g. a status ID or a JSON string).
 */
public class JobDescriptor implements Serializable {

	/**
	 * Kept fixed so serialized descriptors stay readable; an incompatible change to the fields
	 * needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	/** The ID of the project; {@code null} for jobs outside projects. */
	private final String projectName;

	/** Name of the trigger class. */
	private final String triggerClassName;

	/** The commit the job was scheduled for; may be {@code null}. */
	private final CommitDescriptor schedulingCommit;

	/** The parameter of the job; may be {@code null}. */
	private final String parameter;

	/** Constructor. */
	public JobDescriptor(String projectName, Class<?> triggerClass, CommitDescriptor schedulingCommit,
			String parameter) {
		this.projectName = projectName;
		// Only the class name is stored, so the descriptor holds no Class reference. The trigger
		// class must not be null, while every other argument may be.
		this.triggerClassName = triggerClass.getName();
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
	}

	/** @see #projectName */
	public String getProjectName() {
		return projectName;
	}

	/** @see #triggerClassName */
	public String getTriggerClassName() {
		return triggerClassName;
	}

	/** @see #schedulingCommit */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** @see #parameter */
	public String getParameter() {
		return parameter;
	}

	@Override
	public String toString() {
		// Shows only the part after the last dot, so "a.b.MyTrigger" prints as "MyTrigger" and
		// "a.B$C" as "B$C". A missing commit or parameter prints as "null".
		return triggerClassName.substring(triggerClassName.lastIndexOf('.') + 1) + " of project " + projectName
				+ " at " + schedulingCommit + ": " + parameter;
	}
}
