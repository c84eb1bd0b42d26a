package org.solmerio.engine.service.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;

/**
 * Rolls a project back on request (e.g. after external data was modified), independent of its
 * repositories. The job commit is the commit to roll back to (without one, the parameter names it as
 * "branch:timestamp"); a {@link RichCommitDescriptor} with scheduling hints stands for a rollback to
 * each of the hinted commits (one per branch).
 */
public class ForceRollbackTrigger extends TriggerBase {

	@Override
	public void execute() throws SolmeRioException {
		// a job requested without commit (e.g. through the server's run request) names it in its parameter
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit() != null ? jobDescriptor.getSchedulingCommit()
				: CommitDescriptor.fromStringRepresentation(jobDescriptor.getParameter());
		RollbackRequestedCommitDescriptor request = new RollbackRequestedCommitDescriptor(getRollbackCommits(commit),
				"Forced rollback: " + jobDescriptor.getParameter());
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openRawProjectStorageSystem(getProjectId());
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(request,
				IndexUtils.listCommitTrees(projectStorageSystem), projectStorageSystem);
		IndexSchema schema = projectStorageSystem.getSchema();
		StoreRollbackUtils.performRollbackOfAllStores(projectStorageSystem, schema, timestampByBranch);
		// Reached only if the rollback did not throw, so the reload command is never sent after a
		// failed rollback.
		getLogger().info("Forced rollback of project " + getProjectId() + " to " + timestampByBranch);
		// the project's analysis starts again from the rolled back state, as at a reload
		SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD, getProjectId());
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** Returns the commits the job commit asks to roll back to. */
	private static List<CommitDescriptor> getRollbackCommits(CommitDescriptor commit) {
		List<CommitDescriptor> commits = new ArrayList<>();
		// A commit that is not rich, or a rich one without hints, falls back to the commit itself
		// below.
		if (commit instanceof RichCommitDescriptor) {
			commits.addAll(((RichCommitDescriptor) commit).getSchedulingHints());
		}
		if (commits.isEmpty()) {
			commits.add(commit);
		}
		return commits;
	}
}
