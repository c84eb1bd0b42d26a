package org.solmerio.engine.index.run.scheduling;

import java.util.Base64;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Sends requests to the job scheduler, which may run on another node, through the message broker
 * of the instance.
 */
public class SchedulerCommunicator {

	/** Channel of commands to the scheduler. */
	public static final String COMMAND_CHANNEL = "scheduler-commands";

	/** Channel of requests to run a trigger of a project now. */
	public static final String TRIGGER_CHANNEL = "scheduler-triggers";

	/** Channel of jobs to schedule (serialized {@link JobDescriptor}s, Base64-encoded). */
	public static final String JOB_CHANNEL = "scheduler-jobs";

	/** Separates the parts of messages. */
	public static final String SEPARATOR = "\n";

	/** Sends a command with an optional parameter ({@code null} for none) to the scheduler. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command,
			String parameter) {
		String message = command.name();
		if (parameter != null) {
			// On receipt only the first SEPARATOR splits command from parameter, so the parameter
			// may itself contain newlines.
			message += SEPARATOR + parameter;
		}
		messageBroker.sendMessage(COMMAND_CHANNEL, message);
	}

	/** Asks the scheduler to run the trigger of the given name of the project now. */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, String projectId, String triggerName) {
		indexLayer.getMessageBroker().sendMessage(TRIGGER_CHANNEL, projectId + SEPARATOR + triggerName);
	}

	/** Asks the scheduler to run the job. */
	public static void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		// Serialized bytes are Base64-encoded because messages are strings; the receiver has to
		// decode before it deserializes.
		indexLayer.getMessageBroker().sendMessage(JOB_CHANNEL,
				Base64.getEncoder().encodeToString(StorageUtils.serialize(job)));
	}
}
