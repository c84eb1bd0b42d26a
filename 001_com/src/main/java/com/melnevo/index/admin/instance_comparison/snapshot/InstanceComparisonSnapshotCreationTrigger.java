/*
 * Runs a snapshot in the background. It reads the options from the shared status object and
 * filters the project list, then records the workload. Each global contributor creates one
 * comparison input, and each per-project contributor creates one input per project; every input is
 * appended to the status. Success marks the status completed. Any exception marks it failed with
 * its message and is rethrown. The status object and indexLayer come from the base trigger class.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.WorkerLogErrorsComparisonContributor;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A trigger that is used to create the snapshot and all contributions asynchronously on the computing Melnevo
 * instance.
 */
public class InstanceComparisonSnapshotCreationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonSnapshotCreation, InstanceComparisonSnapshotCreationIndex> {

	/**
	 * Passes the index class that holds this trigger's status objects to the base class.
	 */
	public InstanceComparisonSnapshotCreationTrigger() {
		super(InstanceComparisonSnapshotCreationIndex.class);
	}

	/** Contributions that have to be calculate once. */
	public static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(UserGroupComparisonContributor::new,
					MaintenanceLogErrorsComparisonContributor::new);

	/** Contributors which calculate their contributions on a per project basis. */
	public static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(RepositoryActivityComparisonContributor::new,
					MetricsComparisonContributor::new,
					FindingsComparisonContributor::new,
					FilePathsComparisonContributor::new,
					WorkerLogErrorsComparisonContributor::new,
					ParseLogErrorsComparisonContributor::new
			);

	/**
	 * Catches every exception so the status is marked failed before the exception propagates.
	 * `throw e` compiles through precise rethrow, which narrows e to what the try block can throw:
	 * StorageException plus unchecked types. StorageException must therefore be assignable to
	 * SolmeRioException.
	 */
	@Override
	protected void performAction() throws SolmeRioException {
		try {
			performActionUnsafe();
		} catch (Exception e) {
			status.setFailed(e);
			throw e;
		}
	}

	private void performActionUnsafe() throws StorageException {
		InstanceComparisonSnapshotCreationOptions options = status.getOptions();
		// Filters once, and the same list drives both the workload count and the project loop, so
		// the two cannot disagree.
		List<String> projectsOrAliases = options.getFilteredProjectsOrAliases();

		// Each global contributor runs once and each project contributor runs once per project.
		// For example, 2 global and 6 project contributors over 3 projects give 2 + 3 * 6 = 20.
		status.setWorkload(GLOBAL_COMPARISON_CONTRIBUTORS.size() +
						   projectsOrAliases.size() * PROJECT_COMPARISON_CONTRIBUTORS.size());

		for (GlobalComparisonContributorFactory contributorFactory : GLOBAL_COMPARISON_CONTRIBUTORS) {
			GlobalComparisonContributorBase comparisonContributor = contributorFactory.create(indexLayer,
					options.getEndTimestamp());

			status.addGlobalComparisonContribution(comparisonContributor.createComparisonInput());
		}

		// Opened once, outside the loops, to resolve each name, which may be an alias, to its
		// project; the unresolved name is passed on as well.
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (String projectOrAlias : projectsOrAliases) {
			for (ProjectComparisonContributorFactory projectContributorFactory : PROJECT_COMPARISON_CONTRIBUTORS) {
				// Creates a new contributor for every project and appends its input before the
				// next one starts, so inputs end up grouped by project, in contributor order.
				ProjectComparisonContributorBase comparisonContributor = projectContributorFactory
						.create(indexLayer, projectIndex.resolveAlias(projectOrAlias), projectOrAlias,
								options.getEndTimestamp());

				status.addProjectComparisonContribution(comparisonContributor.createComparisonInput());
			}
		}

		// Reached only if no contributor threw. After an earlier exception, the inputs already
		// added stay in the status and performAction marks it failed.
		status.setCompleted();
	}
}
