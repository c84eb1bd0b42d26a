package org.solmerio.engine.index.run.analysis;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.RescheduleRequestedException;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Runs the analysis of the projects of this node ({@link ProjectAnalysis}): when it starts and when a
 * project is (re)created ({@link ESchedulerCommand#RELOAD}), each change retriever of a project
 * retrieves its changes (one with {@code WARM_UP_ITERATIONS} that many times, each after the commits
 * found before are analysed), and again every {@code PERIOD_SECONDS} if it has a period; the commits found
 * are analysed one after the other. Requests to run a trigger of a project now
 * ({@link SchedulerCommunicator#TRIGGER_CHANNEL}) are run as well. All work runs in one thread;
 * {@link #awaitIdle(Duration)} waits until none is left.
 */
public class AnalysisEngine {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Seconds after which an analysis that asked to be run again continues. */
	private static final long RESCHEDULE_DELAY_SECONDS = 60;

	/** Seconds that stopping waits for the running processor to end. */
	private static final long STOP_TIMEOUT_SECONDS = 60;

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** Loads the processor classes. */
	private final SpecificationLoader specificationLoader;

	/** Runs the triggers ({@code TriggerBase}s) of the projects. */
	private final JobWorker jobWorker;

	/** Directory for temporary files of the processors. */
	private final File tempDirectory;

	/** Runs the analyses. */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/** The analyses of the projects by project ID. */
	private final Map<String, ProjectAnalysis> projects = new HashMap<>();

	/** The periodic runs of each project, cancelled when it is reloaded. */
	private final Map<String, List<ScheduledFuture<?>>> periodicRuns = new HashMap<>();

	/** Number of tasks submitted or running. */
	private int activeTasks;

	/** Constructor. */
	public AnalysisEngine(IndexLayer indexLayer, SpecificationLoader specificationLoader, JobWorker jobWorker,
			File tempDirectory) {
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
		this.jobWorker = jobWorker;
		this.tempDirectory = tempDirectory;
	}

	/** Starts the analyses of the stored projects and receives reloads and trigger requests. */
	public void start() throws StorageException {
		// Listeners may be called outside the engine's thread. They only parse the message and
		// submit work, so only the engine's single thread touches the project maps.
		indexLayer.getMessageBroker().registerListener(SchedulerCommunicator.COMMAND_CHANNEL, this::receiveCommand);
		indexLayer.getMessageBroker().registerListener(SchedulerCommunicator.TRIGGER_CHANNEL, this::receiveTrigger);
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			submit(() -> loadProject(project.getId()));
		}
	}

	/** Stops the analyses; the running processor is interrupted and waited for (up to a minute). */
	public void stop() {
		// shutdownNow interrupts the running task and drops queued and periodic ones. After this,
		// schedule submits nothing.
		executor.shutdownNow();
		try {
			if (!executor.awaitTermination(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				LOGGER.warn("The analysis did not stop within " + STOP_TIMEOUT_SECONDS + " seconds.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits until no analysis work is left (periodic runs that are not due do not count); returns
	 * whether that happened within the timeout.
	 */
	public synchronized boolean awaitIdle(Duration timeout) throws InterruptedException {
		// The deadline is fixed once, so wake-ups by notifyAll do not extend the wait.
		long end = System.currentTimeMillis() + timeout.toMillis();
		while (activeTasks > 0) {
			long remaining = end - System.currentTimeMillis();
			// Returning here also keeps wait from being called with 0, which would wait without
			// limit.
			if (remaining <= 0) {
				return false;
			}
			wait(remaining);
		}
		return true;
	}

	/** Reloads the project named by a {@link ESchedulerCommand#RELOAD} command (all projects if none is named). */
	private void receiveCommand(String message) {
		// The limit of 2 keeps any further separators in the project ID part. String.split takes
		// the separator as a regular expression.
		String[] parts = message.split(SchedulerCommunicator.SEPARATOR, 2);
		if (!ESchedulerCommand.RELOAD.name().equals(parts[0])) {
			return;
		}
		if (parts.length > 1) {
			submit(() -> loadProject(parts[1]));
			return;
		}
		// The project list is read when the task runs, not when the command arrives.
		submit(() -> {
			for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
				loadProject(project.getId());
			}
		});
	}

	/** Runs the trigger named by a request ("project ID, separator, trigger name"). */
	private void receiveTrigger(String message) {
		String[] parts = message.split(SchedulerCommunicator.SEPARATOR, 2);
		if (parts.length < 2) {
			LOGGER.error("Invalid trigger request: " + message);
			return;
		}
		submit(() -> {
			ProjectAnalysis project = projects.get(parts[0]);
			if (project == null) {
				LOGGER.error("Trigger " + parts[1] + " requested for unknown project " + parts[0]);
				return;
			}
			project.runNamedTrigger(parts[1]);
			analysePendingCommits(project);
		});
	}

	/**
	 * (Re)loads the setup of the project and starts its analysis: every change retriever retrieves
	 * its changes now (one with warm-up iterations that many times, each after the commits found
	 * before are analysed) and periodic ones again after each period.
	 */
	private void loadProject(String projectId) throws SolmeRioException, StorageException {
		// cancel(false) does not interrupt a run in progress. Retrievals already submitted for the
		// old project find it replaced at the identity check in retrieveAndAnalyse.
		periodicRuns.getOrDefault(projectId, new ArrayList<>()).forEach(run -> run.cancel(false));
		periodicRuns.remove(projectId);
		ProjectAnalysis project = ProjectAnalysis.load(projectId, indexLayer, jobWorker, tempDirectory,
				specificationLoader);
		// When load gives null the project is dropped; its periodic runs were cancelled above.
		if (project == null) {
			projects.remove(projectId);
			return;
		}
		projects.put(projectId, project);
		List<ScheduledFuture<?>> runs = new ArrayList<>();
		// There is at least one round, so a warm-up of 0 or 1 both mean one retrieval. Example:
		// retriever A with warm-up 3 and B without it give A and B now, then A twice more, each
		// after the pending commits are analysed.
		int rounds = 1;
		for (AnalysisTrigger retriever : project.getChangeRetrievers()) {
			// Nothing is analysed here: all retrievers retrieve first, and the task submitted at
			// the end analyses. Tasks with the same delay run in submit order in the single
			// thread.
			submit(() -> retrieveAndAnalyse(project, retriever, false));
			rounds = Math.max(rounds, retriever.getWarmUpIterations());
			Long period = retriever.getPeriodSeconds();
			if (period != null) {
				// The periodic future only submits, so each run counts as work in awaitIdle, and a
				// failure is logged without ending the period.
				runs.add(executor.scheduleAtFixedRate(() -> submit(() -> retrieveAndAnalyse(project, retriever, true)),
						period, period, TimeUnit.SECONDS));
			}
		}
		for (int round = 1; round < rounds; round++) {
			for (AnalysisTrigger retriever : project.getChangeRetrievers()) {
				if (retriever.getWarmUpIterations() > round) {
					submit(() -> {
						analysePendingCommits(project);
						retrieveAndAnalyse(project, retriever, false);
					});
				}
			}
		}
		for (AnalysisTrigger processor : project.getPeriodicProcessors()) {
			long period = processor.getPeriodSeconds();
			runs.add(executor.scheduleAtFixedRate(() -> submit(() -> project.runPeriodicProcessor(processor)), period,
					period, TimeUnit.SECONDS));
		}
		// This is submitted last, so it runs after every retrieval of this load.
		submit(() -> analysePendingCommits(project));
		periodicRuns.put(projectId, runs);
		LOGGER.info("Analysis of project " + projectId + " started with " + project.getChangeRetrievers().size()
				+ " change retrievers.");
	}

	/** Lets the change retriever retrieve its changes and analyses the commits found if asked. */
	private void retrieveAndAnalyse(ProjectAnalysis project, AnalysisTrigger retriever, boolean analyse)
			throws SolmeRioException, StorageException {
		// Identity check: a task of a project reloaded or removed since it was submitted does
		// nothing.
		if (projects.get(project.getProjectId()) != project) {
			// reloaded meanwhile
			return;
		}
		try {
			project.retrieveChanges(retriever);
		} catch (RescheduleRequestedException e) {
			LOGGER.info("Change retriever " + retriever + " of project " + project.getProjectId()
					+ " runs again in " + RESCHEDULE_DELAY_SECONDS + " seconds.");
			// The retriever runs again with analysis, whatever the first call asked.
			schedule(() -> retrieveAndAnalyse(project, retriever, true), RESCHEDULE_DELAY_SECONDS);
			return;
		}
		if (analyse) {
			analysePendingCommits(project);
		}
	}

	/** Analyses the pending commits of the project; continues later if a processor asks so. */
	private void analysePendingCommits(ProjectAnalysis project) throws SolmeRioException, StorageException {
		// The loop stops between commits when the project is reloaded or the engine stops.
		while (project.hasPendingCommits() && projects.get(project.getProjectId()) == project
				&& !executor.isShutdown()) {
			try {
				project.analyseNextCommit();
			} catch (RescheduleRequestedException e) {
				LOGGER.info("The analysis of project " + project.getProjectId() + " continues in "
						+ RESCHEDULE_DELAY_SECONDS + " seconds.");
				// Returning frees the thread for other projects during the delay.
				schedule(() -> analysePendingCommits(project), RESCHEDULE_DELAY_SECONDS);
				return;
			}
		}
	}

	/** A task of the engine. */
	@FunctionalInterface
	private interface IAnalysisTask {

		/** Runs the task. */
		void run() throws SolmeRioException, StorageException;
	}

	/** Runs the task in the engine's thread as soon as possible. */
	private void submit(IAnalysisTask task) {
		schedule(task, 0);
	}

	/** Runs the task in the engine's thread after the delay; it counts as work left until it ends. */
	private synchronized void schedule(IAnalysisTask task, long delaySeconds) {
		if (executor.isShutdown()) {
			return;
		}
		// A task is counted before it is queued, and a follow-up task is counted before the task
		// that submits it ends, so the count never falls to 0 while work remains.
		activeTasks++;
		executor.schedule(() -> {
			try {
				task.run();
			} catch (SolmeRioException | RuntimeException e) {
				LOGGER.error("Analysis failed: " + e.getMessage(), e);
			} finally {
				taskEnded();
			}
		}, delaySeconds, TimeUnit.SECONDS);
	}

	/** Counts the end of a task and wakes those waiting for the engine to be idle. */
	private synchronized void taskEnded() {
		activeTasks--;
		// notifyAll is used because several callers may wait in awaitIdle.
		notifyAll();
	}
}
