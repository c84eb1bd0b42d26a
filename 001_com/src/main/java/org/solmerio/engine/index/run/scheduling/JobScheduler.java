package org.solmerio.engine.index.run.scheduling;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectSetup;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Schedules the jobs of the instance and hands them to the workers (see
 * {@link SchedulerCommunicator#scheduleExternalJob}): the trigger of each server option field
 * marked with {@link ScheduleOption} by the cron schedule the field holds (the job parameter names
 * the option; options hidden from users are not scheduled), and each trigger ({@link TriggerBase})
 * of a project's setup that has a period ({@link ESchedulingParameter#PERIOD_SECONDS}). The
 * processors of a project's setup are run by the analysis of its commits, not by this scheduler. A {@link ESchedulerCommand#RELOAD} command
 * reloads the schedules, e.g. after a project was created.
 */
public class JobScheduler implements IMessageListener {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** Loads the trigger classes. */
	private final SpecificationLoader specificationLoader;

	/** Runs the schedules. */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/** The scheduled runs, cancelled on reload. */
	private final List<ScheduledFuture<?>> scheduledRuns = new ArrayList<>();

	/** Constructor. */
	public JobScheduler(IndexLayer indexLayer, SpecificationLoader specificationLoader) {
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
	}

	/** Loads the schedules and starts receiving scheduler commands. */
	public void start() throws StorageException {
		// The listener is registered before the first reload; a RELOAD arriving meanwhile waits on
		// the lock and reloads again rather than being lost.
		indexLayer.getMessageBroker().registerListener(SchedulerCommunicator.COMMAND_CHANNEL, this);
		reload();
	}

	/** Stops scheduling jobs. */
	public synchronized void stop() {
		// Synchronized with scheduleNextRun, whose isShutdown check then keeps a finishing run
		// from scheduling on the stopped executor.
		executor.shutdownNow();
	}

	/** Handles a scheduler command. */
	@Override
	public void receive(String message) {
		// Only the part before the first SEPARATOR is the command; any parameter is ignored.
		String command = message.split(SchedulerCommunicator.SEPARATOR, 2)[0];
		if (!ESchedulerCommand.RELOAD.name().equals(command)) {
			LOGGER.warn("Unknown scheduler command: " + command);
			return;
		}
		try {
			reload();
		} catch (StorageException e) {
			LOGGER.error("Could not reload the schedules: " + e.getMessage(), e);
		}
	}

	/** Cancels all scheduled runs and schedules the option and project triggers anew. */
	public synchronized void reload() throws StorageException {
		// cancel(false) lets a run already executing finish; it then finds itself gone from
		// scheduledRuns and does not schedule a follow-up.
		scheduledRuns.forEach(run -> run.cancel(false));
		scheduledRuns.clear();
		scheduleOptionTriggers();
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			scheduleProjectTriggers(project.getId());
		}
	}

	/** Schedules the triggers of all server options with a schedule. */
	private void scheduleOptionTriggers() throws StorageException {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		ServerOptionIndex index = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		for (OptionRegistryBase.OptionDescriptor descriptor : registry.getOptionDescriptors()) {
			if (descriptor.isHidden()) {
				// not offered to users, e.g. as it is not licensed
				continue;
			}
			for (String selector : getSelectors(descriptor, index)) {
				IOption option = registry.getOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, descriptor.getName(),
						selector, descriptor.getOptionClass(), index);
				String parameter = descriptor.getName();
				// Each instance of a multi-instance option gets its own job, told apart by option
				// name plus selector in the parameter.
				if (selector != null) {
					parameter += OptionRegistryBase.SELECTOR_SEPARATOR + selector;
				}
				// getFields sees only public fields, so a ScheduleOption on a non-public field is
				// never scheduled.
				for (Field field : descriptor.getOptionClass().getFields()) {
					ScheduleOption scheduleOption = field.getAnnotation(ScheduleOption.class);
					if (scheduleOption != null) {
						scheduleOptionTrigger(option, field, new JobDescriptor(null, scheduleOption.triggerClass(), null,
								parameter));
					}
				}
			}
		}
	}

	/**
	 * Returns the selectors of the stored options of the descriptor; a single {@code null} for an
	 * option that has no several instances.
	 */
	private static Set<String> getSelectors(OptionRegistryBase.OptionDescriptor descriptor, ServerOptionIndex index)
			throws StorageException {
		Set<String> selectors = new LinkedHashSet<>();
		// A single null makes the caller look up the option once, without a selector.
		if (!descriptor.isMultipleInstances()) {
			selectors.add(null);
			return selectors;
		}
		// Prefix of all stored keys of this option; the remainder of each key is its selector.
		String prefix = OptionRegistryBase.getKey(ServerOptionRegistry.SERVER_OPTION_CATEGORY, descriptor.getName(),
				"");
		for (String key : index.getKeysStartingWith(prefix)) {
			selectors.add(key.substring(prefix.length()));
		}
		return selectors;
	}

	/** Schedules the job by the cron schedule in the field of the option, if it holds one. */
	private void scheduleOptionTrigger(IOption option, Field field, JobDescriptor job) {
		String schedule;
		try {
			// A ScheduleOption field holding anything but a String is logged and skipped instead
			// of failing the whole reload.
			schedule = (String) field.get(option);
		} catch (IllegalAccessException | ClassCastException e) {
			LOGGER.error("Cannot read schedule " + field.getName() + " of option " + job.getParameter(), e);
			return;
		}
		if (schedule == null || schedule.trim().isEmpty()) {
			return;
		}
		try {
			scheduleNextRun(new CronSchedule(schedule), job);
			LOGGER.info("Scheduled " + job.getTriggerClassName() + " for option " + job.getParameter() + " at '"
					+ schedule + "'.");
		} catch (IllegalArgumentException | IllegalStateException e) {
			// IllegalStateException comes from CronSchedule.next for schedules that never match,
			// such as "0 0 31 2 *".
			LOGGER.error("Invalid schedule '" + schedule + "' of option " + job.getParameter() + ": " + e.getMessage());
		}
	}

	/** Schedules the next run of the job by the cron schedule; each run schedules the following. */
	private synchronized void scheduleNextRun(CronSchedule schedule, JobDescriptor job) {
		if (executor.isShutdown()) {
			return;
		}
		ZonedDateTime now = ZonedDateTime.now();
		// Each run computes its successor from the clock when it fires, so delays do not
		// accumulate across runs.
		long delay = Duration.between(now, schedule.next(now)).toNanos();
		// The task needs its own future to check whether it is still registered; the array lets
		// the lambda read it after schedule returns.
		ScheduledFuture<?>[] run = new ScheduledFuture<?>[1];
		run[0] = executor.schedule(() -> {
			submit(job);
			// This block waits until scheduleNextRun, which holds the lock, has stored run[0] and
			// added it, even if the delay is tiny.
			synchronized (this) {
				// False once reload cancelled and cleared the run; the chain of runs ends here.
				if (scheduledRuns.remove(run[0])) {
					scheduleNextRun(schedule, job);
				}
			}
		}, delay, TimeUnit.NANOSECONDS);
		scheduledRuns.add(run[0]);
	}

	/** Schedules the periodic triggers of the project's setup. */
	private void scheduleProjectTriggers(String projectId) throws StorageException {
		ProjectSetup setup = indexLayer.openRawProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectSetup.class);
		if (setup == null) {
			LOGGER.warn("Project " + projectId + " has no setup; none of its triggers is scheduled.");
			return;
		}
		int periodicTriggers = 0;
		for (Map.Entry<String, TriggerBuilder> trigger : setup.getTriggers().entrySet()) {
			String period = trigger.getValue().getSchedulingParameters().get(ESchedulingParameter.PERIOD_SECONDS);
			if (period == null) {
				continue;
			}
			try {
				Class<?> triggerClass = specificationLoader.loadProcessorClass(trigger.getValue().getProcessorClassName());
				if (!TriggerBase.class.isAssignableFrom(triggerClass)) {
					// processors are run by the analysis of the project's commits
					continue;
				}
				JobDescriptor job = new JobDescriptor(projectId, triggerClass, null, trigger.getKey());
				// NumberFormatException is an IllegalArgumentException, as is the rejection of a
				// non-positive period by scheduleAtFixedRate; both are caught below. E.g. "3600"
				// runs the trigger one hour after reload and hourly after that.
				long seconds = Long.parseLong(period);
				scheduledRuns.add(executor.scheduleAtFixedRate(() -> submit(job), seconds, seconds, TimeUnit.SECONDS));
				periodicTriggers++;
			} catch (ClassNotFoundException | IllegalArgumentException e) {
				LOGGER.error("Cannot schedule trigger " + trigger.getKey() + " of project " + projectId + ": "
						+ e.getMessage());
			}
		}
		LOGGER.info("Project " + projectId + " has " + setup.getTriggers().size() + " triggers; " + periodicTriggers
				+ " of them are scheduled periodically.");
	}

	/** Hands the job to the workers. */
	private void submit(JobDescriptor job) {
		// Catching RuntimeException matters for periodic runs: an exception escaping a
		// scheduleAtFixedRate task suppresses all its later runs.
		try {
			LOGGER.info("Scheduling job " + job);
			SchedulerCommunicator.scheduleExternalJob(indexLayer, job);
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("Could not schedule job " + job + ": " + e.getMessage(), e);
		}
	}
}
