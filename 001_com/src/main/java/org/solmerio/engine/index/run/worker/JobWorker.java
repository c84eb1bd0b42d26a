package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.index.run.scheduling.RescheduleRequestedException;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Runs jobs on this node: creates the trigger of a job, initializes it with the services of the
 * node and executes it. While jobs run, the {@link WorkerIndex} shows them. Once started, the
 * worker runs the jobs scheduled through {@link SchedulerCommunicator#scheduleExternalJob}.
 */
public class JobWorker implements IMessageListener {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Seconds after which a job that asked to be run again is run again. */
	private static final long RESCHEDULE_DELAY_SECONDS = 60;

	/** Seconds that stopping waits for the running jobs to end. */
	private static final long STOP_TIMEOUT_SECONDS = 60;

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** Loads the trigger classes. */
	private final SpecificationLoader specificationLoader;

	/** Provides locks shared by the nodes. */
	private final ILockProvider lockProvider;

	/** Directory for temporary files of the jobs. */
	private final File tempDirectory;

	/** The configuration of the instance. */
	private final InstanceConfiguration instanceConfiguration;

	/** Runs the received jobs. */
	private final ScheduledExecutorService executor;

	/** The jobs running on this worker. */
	private final List<WorkerClusterStatus.WorkerThreadStatus> runningJobs = new ArrayList<>();

	/**
	 * Held shared while a job or a processor of the analysis runs, and alone by a job whose trigger runs
	 * alone ({@link ETriggerConcurrency#PRIORITY_FULLY_ISOLATED}); fair, so that such a job runs before the
	 * jobs that wait after it.
	 */
	private final ReentrantReadWriteLock isolationLock = new ReentrantReadWriteLock(true);

	/**
	 * The locks of the triggers that do not run beside a run of themselves for the same project
	 * ({@link ETriggerConcurrency#OUTPUT_ISOLATED}: such a run writes the same outputs), by project and
	 * trigger class.
	 */
	private final Map<String, Lock> outputLocks = new ConcurrentHashMap<>();

	/** Constructor. */
	public JobWorker(IndexLayer indexLayer, SpecificationLoader specificationLoader, ILockProvider lockProvider,
			File tempDirectory, InstanceConfiguration instanceConfiguration, int threadCount) {
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.instanceConfiguration = instanceConfiguration;
		// The pool keeps threadCount threads, so at most that many jobs run at once and further
		// ones wait in its queue.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(threadCount);
		// jobs waiting to be run again are dropped on stop
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		this.executor = executor;
	}

	/** Starts receiving scheduled jobs. */
	public void start() {
		// From here on, every message on the job channel arrives in receive.
		indexLayer.getMessageBroker().registerListener(SchedulerCommunicator.JOB_CHANNEL, this);
	}

	/** Stops running received jobs; running jobs are finished before this returns. */
	public void stop() {
		// No new jobs are accepted after this, and pending reschedules are cancelled by the policy
		// set in the constructor.
		executor.shutdown();
		try {
			// The wait is bounded by STOP_TIMEOUT_SECONDS.
			executor.awaitTermination(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller; stop then returns without waiting longer.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs a job received from the scheduler in the background. */
	@Override
	public void receive(String message) {
		JobDescriptor job;
		try {
			// The message is Base64 text of a serialized JobDescriptor. Bad Base64 throws
			// IllegalArgumentException and bad bytes throw StorageException; either way the
			// message is logged and dropped, never retried.
			job = StorageUtils.deserialize(Base64.getDecoder().decode(message));
		} catch (StorageException | IllegalArgumentException e) {
			LOGGER.error("Received invalid job: " + e.getMessage(), e);
			return;
		}
		// The job runs on the pool, so the thread that delivers the message returns at once.
		executor.submit(() -> runLogged(job));
	}

	/** Runs the job and logs its failure. */
	private void runLogged(JobDescriptor job) {
		try {
			// False means the trigger asked for a reschedule. The same descriptor runs again after
			// 60 seconds, and again each time it asks.
			if (!run(job)) {
				LOGGER.info("Job " + job + " asked to be run again; it runs again in " + RESCHEDULE_DELAY_SECONDS
						+ " seconds.");
				// After stop this throws RejectedExecutionException, which the catch below logs as
				// a failure.
				executor.schedule(() -> runLogged(job), RESCHEDULE_DELAY_SECONDS, TimeUnit.SECONDS);
			}
		} catch (SolmeRioException | RuntimeException | Error e) {
			LOGGER.error("Job " + job + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the job in the calling thread. Returns {@code false} if the trigger asked to be run again
	 * later.
	 */
	public boolean run(JobDescriptor job) throws SolmeRioException {
		TriggerBase trigger = createTrigger(job);
		trigger.init(job, indexLayer, new Log4JILoggerAdapter(LogManager.getLogger(trigger.getClass())),
				specificationLoader, new LoggingProfilingMonitor(), lockProvider, tempDirectory, instanceConfiguration,
				message -> LOGGER.debug(job + ": " + message));
		Lock outputLock = null;
		if (trigger.getConcurrency() == ETriggerConcurrency.OUTPUT_ISOLATED) {
			// The key is project plus SEPARATOR plus trigger class, so all runs of one trigger for
			// one project share one lock. Entries are never removed from the map.
			outputLock = outputLocks.computeIfAbsent(job.getProjectName() + SchedulerCommunicator.SEPARATOR
					+ job.getTriggerClassName(), name -> new ReentrantLock());
			// The output lock is taken before the isolation lock and released after it. A job
			// waiting here therefore holds no isolation lock and cannot hold up a fully isolated
			// job.
			outputLock.lock();
		}
		Lock isolation = isolationLock.readLock();
		if (trigger.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
			// The write lock waits until every job and processor holding the read lock is done,
			// and blocks new ones until it is released.
			isolation = isolationLock.writeLock();
		}
		isolation.lock();
		WorkerClusterStatus.WorkerThreadStatus status = new WorkerClusterStatus.WorkerThreadStatus(job.toString(),
				System.currentTimeMillis());
		try {
			// This runs inside the try, so if the index write fails the locks are still released
			// and the StorageException propagates.
			updateStatus(status, true);
			trigger.execute();
			return true;
		} catch (RescheduleRequestedException e) {
			// A reschedule request is not a failure; runLogged schedules the job again.
			return false;
		} finally {
			// The nested try releases the locks even if removing the status from the index throws.
			try {
				updateStatus(status, false);
			} finally {
				isolation.unlock();
				if (outputLock != null) {
					outputLock.unlock();
				}
			}
		}
	}

	/**
	 * Returns the lock that the analysis holds while one of its processors runs, so that a job whose
	 * trigger runs alone waits for the processor and the processor for such a job.
	 */
	public Lock getSharedIsolationLock() {
		// This is the read side of the same fair lock, so processors count like ordinary jobs
		// against a fully isolated one.
		return isolationLock.readLock();
	}

	/** Creates the trigger of the job. */
	private TriggerBase createTrigger(JobDescriptor job) throws SolmeRioException {
		try {
			Class<?> triggerClass = specificationLoader.loadProcessorClass(job.getTriggerClassName());
			// The class is checked before it is instantiated, so a class that is not a trigger is
			// never constructed.
			if (!TriggerBase.class.isAssignableFrom(triggerClass)) {
				throw new SolmeRioException(job.getTriggerClassName() + " is no trigger.");
			}
			// The trigger needs a no-argument constructor. A missing one, or one that throws, is
			// wrapped in SolmeRioException below.
			return (TriggerBase) triggerClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SolmeRioException("Cannot create trigger " + job.getTriggerClassName() + ": " + e.getMessage(), e);
		}
	}

	/** Adds or removes the job from the running jobs and stores them in the worker index. */
	private synchronized void updateStatus(WorkerClusterStatus.WorkerThreadStatus status, boolean started)
			throws StorageException {
		if (started) {
			runningJobs.add(status);
		} else {
			// WorkerThreadStatus does not override equals, so this removes exactly this instance,
			// even if another job has the same description and start time.
			runningJobs.remove(status);
		}
		// The whole list is stored under this process's ID and replaces the node's previous entry.
		indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess()
				.update(new WorkerClusterStatus(ProcessIdManager.getProcessId(), runningJobs));
	}

	/** Logs how long the profiled sections of a job took. */
	public static class LoggingProfilingMonitor implements IProfilingMonitor {

		/** Start times of the running sections (nanoseconds). */
		private final Map<String, Long> startTimes = new HashMap<>();

		@Override
		public synchronized void startProfiling(String section) {
			// Starting a section again overwrites its start time; only the last start counts.
			startTimes.put(section, System.nanoTime());
		}

		@Override
		public synchronized void stopProfiling(String section) {
			Long start = startTimes.remove(section);
			if (start != null) {
				// Integer division truncates, so 2_900_000 ns is logged as 2 ms. A stop without a
				// matching start logs nothing.
				LOGGER.debug("Section " + section + " took " + (System.nanoTime() - start) / 1_000_000 + " ms.");
			}
		}
	}
}
