/*
 * Scans every project for external upload sessions not yet scheduled and queues one integration
 * job per finished session. For each project it opens that project's storage system and session
 * index, then checks each unscheduled session. Missing sessions are warned about, still-open ones
 * are logged as errors and skipped, and the rest are marked scheduled before a job is queued on
 * the session's commit.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggers the integration jobs responsible to integrate data from external
 * analysis sessions into the analysis.
 * 
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	/** Schedules integration jobs for all unscheduled sessions of all projects. */
	public void execute() throws StorageException {

		for (String project : getAllProjects()) {
			// Each project has its own storage system, and the session index is opened from it, so
			// session IDs are looked up per project.
			SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);

			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			List<String> allSessionIds = sessionIndex.getAllUnscheduledSessionIds();
			// Logs only when there is work, keeping runs with no pending sessions quiet.
			if (!allSessionIds.isEmpty()) {
				getLogger().info("Processing sessions " + allSessionIds + " for project " + project);
			}
			for (String sessionId : allSessionIds) {
				scheduleIntegrationJob(project, sessionIndex, sessionId);
			}
		}
	}

	/** Get keys for all projects. */
	private List<String> getAllProjects() throws StorageException {
		return indexLayer.openProjectIndex().getAllKeys();
	}

	/** Open the session index. */
	private static ExternalAnalysisImportSessionIndex openSessionIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	/** Schedule an integration job for the passed session. */
	private void scheduleIntegrationJob(String project, ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId) throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);
		// An ID reported as unscheduled but without stored session info is skipped with a warning
		// and nothing is scheduled.
		if (!session.isPresent()) {
			getLogger().warn("Session with ID " + sessionId + " not found in session index");
			return;
		}

		// Open sessions are skipped without being marked as scheduled.
		if (session.get().isOpen()) {
			getLogger()
					.error("Integration of open external upload session in project " + project + " with ID " + sessionId
							+ " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}

		getLogger().info("Scheduling integration job for delayed external upload: " + session);
		// A job is queued only when markSessionAsScheduled returns true; a false result leaves the
		// session without a job from this run.
		if (sessionIndex.markSessionAsScheduled(session.get())) {
			JobDescriptor integrationJob = new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class,
					getSchedulingCommit(session.get()),
					"Scheduled to integrate external data for session " + session.get().toString());
			SchedulerCommunicator.scheduleExternalJob(indexLayer, integrationJob);
		}
	}

	/** Return commit descriptor to scheduled job upon. */
	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		// The integration job runs on the same commit the session is associated with.
		return session.getCommit();
	}

}
