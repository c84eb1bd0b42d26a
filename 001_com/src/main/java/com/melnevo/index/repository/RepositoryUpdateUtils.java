package com.melnevo.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Methods to determine and schedule affected (external started) triggers. */
public class RepositoryUpdateUtils {

	/**
	 * Determines all affected triggers for the given Git URL or SVN root URL for each project Id, passes the affected
	 * project Ids to the optional permission checker and schedules the triggers.
	 */
	@SuppressWarnings("unused") // suppress 'method throws an exception which cannot be thrown'
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository, IndexLayer indexLayer,
			CollectionUtils.ConsumerWithException<Set<String>, X> permissionChecker) throws StorageException, X {

		// Triggers are collected before the permission check, so the check sees exactly the
		// projects that would be scheduled.
		SetMap<String, String> triggerNamesByProjectId = determineExternalTriggers(repository, indexLayer);
		// The permission checker is optional. If it throws, nothing is scheduled, because the
		// check runs before any scheduling.
		if (permissionChecker != null) {
			// Only the project ids are passed to the checker, not the trigger names.
			permissionChecker.accept(triggerNamesByProjectId.getKeys());
		}

		for (String project : triggerNamesByProjectId.getKeys()) {
			for (String trigger : triggerNamesByProjectId.getCollection(project)) {
				SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, project, trigger);
			}
		}
	}

	/**
	 * Returns the names of all affected triggers for the given Git URL or SVN root URL for each project Id. Projects
	 * that are being deleted or reanalyzed are skipped.
	 */
	private static SetMap<String, String> determineExternalTriggers(String repository, IndexLayer indexLayer)
			throws StorageException {

		SetMap<String, String> triggerNamesByProjectId = new SetMap<>();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// Projects that are deleting or reanalyzing are skipped, so no triggers are scheduled for
		// them.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			String projectId = projectInfo.getId();
			// The triggers mapped to this repository URL are stored per project in a
			// non-historized index.
			for (String triggerName : getTriggerNamesForProject(projectId, repository, indexLayer)) {
				triggerNamesByProjectId.add(projectId, triggerName);
			}
		}
		return triggerNamesByProjectId;
	}

	/**
	 * Determines and returns the names of all affected triggers for the given Git URL or SVN root URL for the specified
	 * project.
	 */
	private static List<String> getTriggerNamesForProject(String projectId, String repository, IndexLayer indexLayer)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = indexLayer
				.openNonHistorizedProjectIndex(RepositoryToTriggerMappingIndex.class, projectId);
		return mappingIndex.getTriggerNamesForURL(repository);
	}

}
