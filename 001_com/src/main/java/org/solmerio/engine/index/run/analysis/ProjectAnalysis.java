package org.solmerio.engine.index.run.analysis;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectSetup;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.block.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex.BranchAnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.RescheduleRequestedException;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The analysis of one project, commit by commit, as its {@link ProjectSetup} sets it up. The change
 * retrievers (processors whose result is a commit) find the commits to analyse; for each commit, in
 * the order they give (those of a branch in time order; one older than the branch's analysed head
 * after a rollback to before it), the other processors and analysis steps run that have an input
 * that changed in the commit (an index whose changes they read, or else any index they read at the commit), each
 * after those that write what it reads, and the writes of each are recorded as the {@link KeyDelta}s of the indexes for those after it. A
 * trigger that may merge its input deltas ({@code MERGE_INPUT_DELTAS}) waits while further commits
 * of the branch are pending. After the commit, the post-revision triggers of the branch's analysis
 * state run. Each run is logged in the {@link ProjectWorkerLogIndex}.
 */
public class ProjectAnalysis {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter of repository triggers naming the default branch. */
	private static final String DEFAULT_BRANCH_PARAMETER = "default-branch.value";

	/** The ID of the project. */
	private final String projectId;

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** Runs the triggers ({@link TriggerBase}s). */
	private final JobWorker jobWorker;

	/** Directory for temporary files of the processors. */
	private final File tempDirectory;

	/** The setup of the project. */
	private final ProjectSetup setup;

	/** The triggers of the setup by name. */
	private final Map<String, AnalysisTrigger> triggers = new LinkedHashMap<>();

	/** The processors run for each commit, in the order they run. */
	private final List<AnalysisTrigger> commitProcessors;

	/**
	 * The commits found by the change retrievers and not analysed yet, in the order found; those of a
	 * branch are analysed in time order.
	 */
	private final Set<PendingCommit> pendingCommits = new LinkedHashSet<>();

	/** The commits that each change retriever announced to find later, by retriever name. */
	private final Map<String, List<CommitDescriptor>> preAnnouncedCommits = new HashMap<>();

	/** The analysis of the commit that is under way; {@code null} if none. */
	private CommitAnalysis currentCommit;

	/**
	 * The timestamps of the last commits at which the triggers that merge their input deltas ran, by
	 * trigger and branch.
	 */
	private final Map<String, Map<String, Long>> lastMergedRuns = new HashMap<>();

	/**
	 * The triggers (and branches, as "trigger branch") whose merged runs were rolled back; their next
	 * run on the branch considers all data of their inputs.
	 */
	private final Set<String> fullInputRuns = new HashSet<>();

	/** The input deltas of triggers that wait for further commits of a branch, by trigger and branch. */
	private final Map<String, Map<String, Map<String, KeyDelta>>> deferredDeltas = new HashMap<>();

	/** Constructor. */
	private ProjectAnalysis(String projectId, IndexLayer indexLayer, JobWorker jobWorker, File tempDirectory,
			ProjectSetup setup, SpecificationLoader specificationLoader) {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		this.jobWorker = jobWorker;
		this.tempDirectory = tempDirectory;
		this.setup = setup;
		// A trigger whose class cannot be loaded or built is logged and left out. Processors
		// reading its outputs are then ordered as if nothing wrote them.
		for (Map.Entry<String, TriggerBuilder> trigger : setup.getTriggers().entrySet()) {
			try {
				triggers.put(trigger.getKey(), new AnalysisTrigger(trigger.getKey(), trigger.getValue(),
						specificationLoader.loadProcessorClass(trigger.getValue().getProcessorClassName())));
			} catch (ClassNotFoundException | RuntimeException e) {
				LOGGER.error("Trigger " + trigger.getKey() + " of project " + projectId + " cannot be run: " + e);
			}
		}
		List<AnalysisTrigger> processors = new ArrayList<>();
		for (AnalysisTrigger trigger : triggers.values()) {
			if (!trigger.isChangeRetriever() && trigger.getPeriodSeconds() == null
					&& !TriggerBase.class.isAssignableFrom(trigger.getProcessorClass())) {
				processors.add(trigger);
			}
		}
		this.commitProcessors = orderByDependencies(processors);
	}

	/** Loads the setup of the project; returns {@code null} for a project without setup. */
	public static ProjectAnalysis load(String projectId, IndexLayer indexLayer, JobWorker jobWorker,
			File tempDirectory, SpecificationLoader specificationLoader) throws StorageException {
		ProjectSetup setup = indexLayer.openRawProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectSetup.class);
		if (setup == null) {
			return null;
		}
		return new ProjectAnalysis(projectId, indexLayer, jobWorker, tempDirectory, setup, specificationLoader);
	}

	/**
	 * Orders the processors so that each runs after those that write an index it reads; among
	 * independent ones (and in cycles) the order of the setup is kept.
	 */
	private static List<AnalysisTrigger> orderByDependencies(List<AnalysisTrigger> processors) {
		List<AnalysisTrigger> remaining = new ArrayList<>(processors);
		List<AnalysisTrigger> ordered = new ArrayList<>();
		while (!remaining.isEmpty()) {
			// Takes the first remaining processor whose inputs no other remaining processor
			// writes. If none qualifies, as in a cycle, it takes the first remaining one. A
			// processor that writes its own input does not hold itself back. Example: with A
			// reading X and B writing X, the setup order A, B becomes B, A.
			AnalysisTrigger next = remaining.stream().filter(candidate -> remaining.stream()
					.noneMatch(writer -> writer != candidate && !Collections.disjoint(writer.getOutputs(),
							candidate.getInputs())))
					.findFirst().orElse(remaining.get(0));
			remaining.remove(next);
			ordered.add(next);
		}
		return ordered;
	}

	/** @see #projectId */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the change retrievers of the setup, those with low priority last. */
	public List<AnalysisTrigger> getChangeRetrievers() {
		List<AnalysisTrigger> retrievers = new ArrayList<>();
		for (AnalysisTrigger trigger : triggers.values()) {
			if (trigger.isChangeRetriever()) {
				retrievers.add(trigger);
			}
		}
		// The sort is stable and false sorts first, so setup order holds within each priority.
		retrievers.sort(Comparator.comparing(AnalysisTrigger::isLowPriority));
		return retrievers;
	}

	/**
	 * Returns the processors of the setup that run periodically rather than per commit (periodic
	 * {@link TriggerBase}s are run by the job scheduler).
	 */
	public List<AnalysisTrigger> getPeriodicProcessors() {
		List<AnalysisTrigger> periodic = new ArrayList<>();
		for (AnalysisTrigger trigger : triggers.values()) {
			if (!trigger.isChangeRetriever() && trigger.getPeriodSeconds() != null
					&& !TriggerBase.class.isAssignableFrom(trigger.getProcessorClass())) {
				periodic.add(trigger);
			}
		}
		return periodic;
	}

	/** Returns whether commits wait to be analysed. */
	public boolean hasPendingCommits() {
		return currentCommit != null || !pendingCommits.isEmpty();
	}

	/**
	 * Runs the change retriever without commit: it adds the new commits of its repository to its
	 * commit tree and returns those to analyse, which are queued.
	 */
	public void retrieveChanges(AnalysisTrigger retriever) throws SolmeRioException, StorageException {
		retrieveChanges(retriever, true);
	}

	/**
	 * Runs the change retriever without commit and queues the commits it returns; a rollback it
	 * requests is done if allowed (not right after a rollback, which would repeat it endlessly).
	 */
	private void retrieveChanges(AnalysisTrigger retriever, boolean rollbackAllowed)
			throws SolmeRioException, StorageException {
		ProcessorRun run = runProcessor(retriever, null, name -> KeyDeltaUtils.EMPTY);
		// Any other result, such as null, queues nothing.
		if (run.result instanceof RollbackRequestedCommitDescriptor && rollbackAllowed) {
			rollBack((RollbackRequestedCommitDescriptor) run.result);
		} else if (run.result instanceof RollbackRequestedCommitDescriptor) {
			LOGGER.error("Change retriever " + retriever + " of project " + projectId
					+ " requests a rollback again after a rollback; its commits are not analysed.");
		} else if (run.result instanceof RichCommitDescriptor) {
			addPendingCommits(retriever, (RichCommitDescriptor) run.result);
		}
	}

	/** Queues the commits that the change retriever's result names for scheduling and keeps those it announces. */
	private void addPendingCommits(AnalysisTrigger retriever, RichCommitDescriptor result) {
		// Replaces the retriever's previous announcements rather than adding to them.
		preAnnouncedCommits.put(retriever.getName(), new ArrayList<>(result.getSchedulingPreAnnouncements()));
		for (CommitDescriptor commit : result.getSchedulingHints()) {
			PendingCommit pending = new PendingCommit(retriever.getName(), commit);
			// A hint for the commit under way is not queued, so that commit is not analysed twice.
			// Equality covers the retriever too, so the same commit from two retrievers is queued
			// twice.
			if (currentCommit == null || !pending.equals(currentCommit.pending)) {
				pendingCommits.add(pending);
			}
		}
	}

	/**
	 * Analyses the next pending commit (or continues the analysis under way). Throws a
	 * {@link RescheduleRequestedException} if a processor asked to be run again later; the analysis
	 * continues with it on the next call.
	 */
	public void analyseNextCommit() throws SolmeRioException, StorageException {
		if (currentCommit == null) {
			// Requires pending commits when no commit is under way; otherwise next() throws
			// NoSuchElementException. The branch of the earliest-found commit goes first.
			String branchName = pendingCommits.iterator().next().commit.getBranchName();
			PendingCommit pending = pendingCommits.stream()
					.filter(candidate -> candidate.commit.getBranchName().equals(branchName))
					.min(Comparator.comparingLong(candidate -> candidate.commit.getTimestamp())).get();
			Optional<ParentedCommitDescriptor> head = openProjectIndex(CommitDescriptorIndex.class)
					.getLatestCommitForBranch(branchName);
			// The head is newer than the oldest pending commit, so the branch is rolled back to
			// one millisecond before that commit. The commit itself is then found again. Example:
			// head 1000 and pending 900 give a rollback to 899.
			if (head.isPresent() && head.get().getTimestamp() > pending.commit.getTimestamp()) {
				rollBack(new RollbackRequestedCommitDescriptor(List.of(new CommitDescriptor(branchName,
						pending.commit.getTimestamp() - 1)), "Commit " + pending.commit
								+ " is older than the analysed head"));
				return;
			}
			ProcessorRun run = runProcessor(triggers.get(pending.retrieverName), pending.commit,
					name -> KeyDeltaUtils.EMPTY);
			if (run.result instanceof RollbackRequestedCommitDescriptor) {
				rollBack((RollbackRequestedCommitDescriptor) run.result);
				return;
			}
			// Removed only after the retriever run returns, so a reschedule thrown by that run
			// leaves the commit queued for the next call.
			pendingCommits.remove(pending);
			if (!(run.result instanceof RichCommitDescriptor)) {
				// the commit was analysed before
				return;
			}
			RichCommitDescriptor result = (RichCommitDescriptor) run.result;
			addPendingCommits(triggers.get(pending.retrieverName), result);
			// Hints only: the commit is not analysed, only the further commits it names are
			// queued.
			if (result.isHintsOnly()) {
				return;
			}
			// Set before startCommit so that a later call continues this commit rather than taking
			// a new one.
			currentCommit = new CommitAnalysis(pending, new ParentedCommitDescriptor(result, withMergedUploads(result)),
					run.deltas);
			startCommit(currentCommit);
		}
		CommitAnalysis analysis = currentCommit;
		String branchName = analysis.commit.getBranchName();
		// Resumes at nextProcessor after a RescheduleRequestedException, since the counter is not
		// advanced for a processor whose run threw. That processor, with all its parts, runs
		// again.
		while (analysis.nextProcessor < commitProcessors.size()) {
			AnalysisTrigger processor = commitProcessors.get(analysis.nextProcessor);
			// Input left waiting from earlier commits of the branch comes first, and this commit's
			// deltas are merged into it.
			Map<String, KeyDelta> deferred = deferredDeltas.getOrDefault(processor.getName(), new HashMap<>())
					.getOrDefault(branchName, new HashMap<>());
			Map<String, KeyDelta> inputDeltas = new HashMap<>(deferred);
			for (String input : processor.getTriggeringInputs()) {
				if (analysis.deltas.containsKey(input)) {
					inputDeltas.merge(input, analysis.deltas.get(input), KeyDeltaUtils::merge);
				}
			}
			// A processor with triggering inputs runs only if one of them changed; one without
			// triggering inputs runs for every commit.
			if (!processor.getTriggeringInputs().isEmpty() && inputDeltas.isEmpty()) {
				analysis.nextProcessor++;
				continue;
			}
			// Waits only while later commits of this branch alone are pending and every delta is
			// within its size limit. The stored map already holds the earlier deferred deltas, so
			// replacing it accumulates them.
			if (processor.isMergeInputDeltas() && canDefer(branchName) && inputDeltas.entrySet().stream()
					.allMatch(delta -> delta.getValue().size() <= processor.getMaxDeltaSize(delta.getKey()))) {
				deferredDeltas.computeIfAbsent(processor.getName(), key -> new HashMap<>()).put(branchName,
						inputDeltas);
				analysis.nextProcessor++;
				continue;
			}
			// After a rollback, this run gets every key of each triggering input at the commit,
			// not just the changes.
			if (fullInputRuns.contains(processor.getName() + " " + branchName)) {
				CommitIndexAccess indexAccess = new CommitIndexAccess(indexLayer, projectId, analysis.commit);
				for (String input : processor.getTriggeringInputs()) {
					inputDeltas.put(input, KeyDeltaUtils.merge(indexAccess.readAllKeys(input),
							inputDeltas.getOrDefault(input, KeyDeltaUtils.EMPTY)));
				}
			}
			// the delta of an index whose writers limit its size (MAX_DELTA_SIZE_PER_STORE) comes in parts, a run each
			for (Map<String, KeyDelta> part : KeyDeltaUtils.split(inputDeltas, store -> triggers.values().stream()
					.filter(writer -> writer.getOutputs().contains(store))
					.mapToInt(writer -> writer.getMaxDeltaSize(store)).min().orElse(Integer.MAX_VALUE))) {
				// Each part is limited by the smallest limit among the writers of that store.
				// Example: writers allowing 100 and 50 keys give parts of at most 50. A store with
				// no writer is not split.
				ProcessorRun run = runProcessor(processor, analysis.commit,
						name -> part.getOrDefault(name, analysis.deltas.getOrDefault(name, KeyDeltaUtils.EMPTY)));
				// Merged into the commit's deltas so that processors later in the order see these
				// writes.
				KeyDeltaUtils.mergeInto(analysis.deltas, run.deltas);
			}
			// Cleared only after all parts ran, so a reschedule keeps the waiting input and the
			// full-input request.
			deferredDeltas.getOrDefault(processor.getName(), new HashMap<>()).remove(branchName);
			fullInputRuns.remove(processor.getName() + " " + branchName);
			if (processor.isMergeInputDeltas()) {
				// Kept so that a rollback to before this timestamp gives the trigger a full-input
				// run.
				lastMergedRuns.computeIfAbsent(processor.getName(), key -> new HashMap<>()).put(branchName,
						analysis.commit.getTimestamp());
			}
			analysis.nextProcessor++;
		}
		// Cleared before finishCommit, so a failure there does not repeat the commit's processors.
		currentCommit = null;
		finishCommit(analysis);
	}

	/**
	 * Returns the parents of the commit, each merged commit of another branch replaced by the latest commit of that
	 * branch before the commit that follows it through first parents, such as an upload made after it: what is
	 * merged is the branch as it was analysed at the merge.
	 */
	private List<CommitDescriptor> withMergedUploads(RichCommitDescriptor commit) throws StorageException {
		List<CommitDescriptor> parents = new ArrayList<>(commit.getParentCommits());
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class);
		// Starts at 1: the first parent stays as it is, and only merged parents may be replaced.
		for (int i = 1; i < parents.size(); i++) {
			CommitDescriptor merged = parents.get(i);
			Optional<CommitDescriptor> latest = commitIndex.getFirstActualCommitBeforeOrAt(
					new CommitDescriptor(merged.getBranchName(), commit.getTimestamp() - 1), merged.getTimestamp());
			ParentedCommitDescriptor current = latest.isPresent() ? commitIndex.getCommit(latest.get()) : null;
			// Follows first parents back from the latest commit until reaching the merged commit's
			// time. The replacement happens only if this lands exactly on the merged commit of
			// that branch. Example: merged commit 100 on b, upload 150 on b, merge at 200 gives
			// parent 150.
			while (current != null && current.getTimestamp() > merged.getTimestamp()
					&& current.getFirstParentCommit() != null) {
				current = commitIndex.getCommit(current.getFirstParentCommit());
			}
			if (!merged.getBranchName().equals(commit.getBranchName()) && current != null
					&& current.getTimestamp() == merged.getTimestamp()
					&& current.getBranchName().equals(merged.getBranchName())) {
				parents.set(i, latest.get());
			}
		}
		return parents;
	}

	/** Records the commit and determines the analysis state its branch is in. */
	private void startCommit(CommitAnalysis analysis) throws StorageException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class);
		commitIndex.addCommit(analysis.commit);
		// Set only while no default branch is stored; among several matching parameters the last
		// one wins.
		if (commitIndex.getDefaultBranchName() == null) {
			TriggerBuilder retriever = triggers.get(analysis.pending.retrieverName).getBuilder();
			for (int i = 0; i < retriever.getBlockParameters().size(); i++) {
				if (DEFAULT_BRANCH_PARAMETER.equals(retriever.getBlockParameters().getFirst(i))) {
					commitIndex.setDefaultBranchName(retriever.getBlockParameters().getSecond(i));
				}
			}
		}
		String branchName = analysis.commit.getBranchName();
		BranchAnalysisStateIndex stateIndex = openProjectIndex(BranchAnalysisStateIndex.class);
		EAnalysisState state = stateIndex.getAnalysisState(branchName).getState();
		// A live branch with more pending commits is reported as catching up.
		if (state == EAnalysisState.LIVE_ANALYSIS && hasPendingCommits(branchName)) {
			state = EAnalysisState.CATCHUP_LIVE_ANALYSIS;
		}
		setAnalysisState(branchName, state);
		analysis.state = state;
		LOGGER.info("Analysing commit " + analysis.commit + " of project " + projectId + " (" + state + ")");
	}

	/** Runs the post-revision triggers of the commit's analysis state and updates the analysis state. */
	private void finishCommit(CommitAnalysis analysis) throws StorageException {
		// Chosen by the state fixed at the start of the commit, not the state after it.
		for (String triggerClassName : setup.getPostRevisionAnalysisTriggers(analysis.state)) {
			runTrigger(triggerClassName, analysis.commit, null);
		}
		String branchName = analysis.commit.getBranchName();
		// The branch becomes live again only when none of its commits remain pending. The project
		// becomes live only when no commit of any branch remains pending.
		if (!hasPendingCommits(branchName)) {
			setAnalysisState(branchName, EAnalysisState.LIVE_ANALYSIS);
		}
		if (pendingCommits.isEmpty()) {
			openProjectIndex(ProjectAnalysisProgressIndex.class).setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
		}
	}

	/** Stores the analysis state of the branch (and of the project) if it changed. */
	private void setAnalysisState(String branchName, EAnalysisState state) throws StorageException {
		BranchAnalysisStateIndex stateIndex = openProjectIndex(BranchAnalysisStateIndex.class);
		BranchAnalysisState stored = stateIndex.getValue(branchName);
		if (stored == null || stored.getState() != state) {
			// The time is rewritten only on a change, so it records when the branch entered this
			// state.
			stateIndex.setAnalysisState(branchName, new BranchAnalysisState(state, System.currentTimeMillis()));
		}
		ProjectAnalysisProgressIndex progressIndex = openProjectIndex(ProjectAnalysisProgressIndex.class);
		// The project state follows whichever branch was set last.
		if (progressIndex.getAnalysisState() != state) {
			progressIndex.setAnalysisState(state);
		}
	}

	/**
	 * Returns whether a trigger may wait with its run on the branch: further commits of the branch are
	 * pending and no commit of another branch (which might be forked from this one) is known.
	 */
	private boolean canDefer(String branchName) {
		// Commits announced for later count too: a commit of another branch, even one only
		// announced, could be forked from this branch.
		return hasPendingCommits(branchName)
				&& pendingCommits.stream().allMatch(pending -> pending.commit.getBranchName().equals(branchName))
				&& preAnnouncedCommits.values().stream().flatMap(List::stream)
						.allMatch(commit -> commit.getBranchName().equals(branchName));
	}

	/** Returns whether commits of the branch are pending. */
	private boolean hasPendingCommits(String branchName) {
		return pendingCommits.stream().anyMatch(pending -> pending.commit.getBranchName().equals(branchName));
	}

	/**
	 * Rolls the project back as requested by a change retriever ({@link RollbackTrigger}); the commits
	 * of the affected branches are then analysed again.
	 */
	private void rollBack(RollbackRequestedCommitDescriptor request) throws SolmeRioException, StorageException {
		LOGGER.warn("Rolling back project " + projectId + ": " + request.getRollbackReason());
		long start = System.currentTimeMillis();
		// Throws before anything is cleared, so the queue and deferred input stay as they were for
		// the retry.
		if (!jobWorker.run(new JobDescriptor(projectId, RollbackTrigger.class, request, null))) {
			throw new RescheduleRequestedException();
		}
		logRun(RollbackTrigger.class.getSimpleName(), start, 0, 0, 0, request, 0);
		pendingCommits.clear();
		preAnnouncedCommits.clear();
		// Deferred deltas are dropped, so each trigger that was waiting rereads all its input on
		// its next run on that branch.
		deferredDeltas.forEach((trigger, branches) -> branches.keySet()
				.forEach(branch -> fullInputRuns.add(trigger + " " + branch)));
		deferredDeltas.clear();
		currentCommit = null;
		for (CommitDescriptor commit : request.getRollbackCommits()) {
			setAnalysisState(commit.getBranchName(), EAnalysisState.ROLLBACK_ANALYSIS);
			for (AnalysisTrigger processor : commitProcessors) {
				Long lastRun = lastMergedRuns.getOrDefault(processor.getName(), new HashMap<>())
						.get(commit.getBranchName());
				// Merging triggers that never ran on the branch, or last ran after the rollback
				// point, must rebuild from all input.
				if (processor.isMergeInputDeltas() && !processor.isIgnoredForRollback()
						&& (lastRun == null || lastRun > commit.getTimestamp())) {
					fullInputRuns.add(processor.getName() + " " + commit.getBranchName());
				}
			}
		}
		for (AnalysisTrigger retriever : getChangeRetrievers()) {
			// Run with rollbacks forbidden, so a retriever that asks again does not recurse
			// endlessly.
			retrieveChanges(retriever, false);
		}
	}

	/**
	 * Runs the trigger of the given name of the setup now, as requested through the scheduler: a
	 * change retriever retrieves the changes (the commits are analysed afterwards), a
	 * {@link TriggerBase} runs as job, and other processors run at the head of the default branch.
	 * A trigger can also be named by the simple name of its class.
	 */
	public void runNamedTrigger(String name) throws SolmeRioException, StorageException {
		AnalysisTrigger trigger = triggers.get(name);
		if (trigger == null) {
			// Falls back to the simple block name; the first match in setup order wins.
			trigger = triggers.values().stream()
					.filter(candidate -> candidate.getBuilder().getSimpleBlockName().equals(name)).findFirst()
					.orElse(null);
		}
		if (trigger == null) {
			LOGGER.error("Project " + projectId + " has no trigger " + name);
		} else if (trigger.isChangeRetriever()) {
			retrieveChanges(trigger);
		} else if (TriggerBase.class.isAssignableFrom(trigger.getProcessorClass())) {
			runTrigger(trigger.getProcessorClass().getName(), null, trigger.getName());
		} else {
			runProcessor(trigger, null, indexName -> KeyDeltaUtils.EMPTY);
		}
	}

	/** Runs a periodic processor at the head of the default branch. */
	public void runPeriodicProcessor(AnalysisTrigger processor) throws SolmeRioException, StorageException {
		runProcessor(processor, null, name -> KeyDeltaUtils.EMPTY);
	}

	/** Runs the trigger class as job of the project through the worker and logs the run. */
	private void runTrigger(String triggerClassName, CommitDescriptor commit, String parameter)
			throws StorageException {
		long start = System.currentTimeMillis();
		int errors = 0;
		try {
			JobDescriptor job = new JobDescriptor(projectId, Class.forName(triggerClassName), commit, parameter);
			if (!jobWorker.run(job)) {
				LOGGER.warn("Job " + job + " asked to be run again; it is run with the next commit.");
			}
		} catch (SolmeRioException | ClassNotFoundException | RuntimeException e) {
			// A failure is logged and counted as one error and one failed processor instead of
			// stopping the commit's analysis.
			LOGGER.error("Trigger " + triggerClassName + " of project " + projectId + " failed: " + e.getMessage(), e);
			errors = 1;
		}
		// For example "a.b.C" gives "C"; a name without a dot stays whole because lastIndexOf
		// returns -1.
		String simpleName = triggerClassName.substring(triggerClassName.lastIndexOf('.') + 1);
		logRun(simpleName, start, errors, 0, errors, commit, 0);
	}

	/**
	 * Creates the processor of the trigger, fills its parameters for the commit ({@code null} for the
	 * head of the default branch), runs it and logs the run. A processor that asks to be run again
	 * later ({@link RepositoryNeedsRescheduleException}) leads to a {@link RescheduleRequestedException}.
	 */
	private ProcessorRun runProcessor(AnalysisTrigger trigger, CommitDescriptor commit,
			Function<String, KeyDelta> deltaLookup) throws SolmeRioException, StorageException {
		ParentedCommitDescriptor parentedCommit = null;
		if (commit instanceof ParentedCommitDescriptor) {
			parentedCommit = (ParentedCommitDescriptor) commit;
		} else if (commit != null) {
			parentedCommit = new ParentedCommitDescriptor(commit);
		}
		CommitIndexAccess indexAccess = new CommitIndexAccess(indexLayer, projectId, parentedCommit);
		ProcessorRunInfo info = new ProcessorRunInfo(trigger.getName(), trigger.getProcessorClass(), tempDirectory);
		long start = System.currentTimeMillis();
		ProcessorRun run = new ProcessorRun();
		int failedProcessors = 0;
		// The shared lock is held while the processor is created and run, and released in finally
		// even after an Error.
		Lock isolation = jobWorker.getSharedIsolationLock();
		isolation.lock();
		try {
			Object processor = trigger.getProcessorClass().getDeclaredConstructor().newInstance();
			new ProcessorParameterInjector(trigger.getBuilder(), projectId, indexAccess, deltaLookup)
					.inject(processor);
			if (processor instanceof AnalysisStepBase) {
				((AnalysisStepBase) processor).setSchedulingCommit(commit);
				((AnalysisStepBase) processor).execute();
			} else {
				if (processor instanceof SolmeRioProcessorBase) {
					((SolmeRioProcessorBase) processor).init(info);
				}
				run.result = ((ISolmeRioProcessor) processor).process();
			}
		} catch (SolmeRioException | ReflectiveOperationException | RuntimeException | Error e) {
			// an Error too (e.g. a failed assertion of the processor): the analysis goes on with the next one
			if (needsReschedule(e)) {
				info.setRescheduleRequested();
			} else {
				info.getLogger().error("Trigger " + trigger.getName() + " of project " + projectId + " failed at "
						+ commit + ": " + e.getMessage(), e);
				failedProcessors = 1;
			}
		} finally {
			isolation.unlock();
		}
		// Taken even after a failure, so partial writes of a failed processor still reach later
		// processors.
		run.deltas = indexAccess.obtainDeltas();
		int inputDeltaSize = 0;
		for (String input : trigger.getTriggeringInputs()) {
			inputDeltaSize += deltaLookup.apply(input).size();
		}
		logRun(trigger.getName(), start, info.getErrorCount(), info.getWarningCount(), failedProcessors, commit,
				inputDeltaSize);
		// Thrown only after the run is logged, so a rescheduled run still appears in the worker
		// log.
		if (info.isRescheduleRequested()) {
			throw new RescheduleRequestedException();
		}
		return run;
	}

	/** Returns whether the exception or one of its causes asks for the run to be repeated later. */
	private static boolean needsReschedule(Throwable exception) {
		// Walks the whole cause chain, so a wrapped RepositoryNeedsRescheduleException is found
		// too.
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof RepositoryNeedsRescheduleException) {
				return true;
			}
		}
		return false;
	}

	/** Adds a summary of a run to the worker log of the project. */
	private void logRun(String triggerName, long start, int errors, int warnings, int failedProcessors,
			CommitDescriptor commit, int inputDeltaSize) throws StorageException {
		openProjectIndex(ProjectWorkerLogIndex.class).addEntry(new ShortWorkerLog(start, triggerName, projectId,
				ProcessIdManager.getProcessId(), errors, warnings, System.currentTimeMillis(), failedProcessors,
				commit, inputDeltaSize));
	}

	/** Opens an unbranched index of the project. */
	private <T> T openProjectIndex(Class<T> indexClass) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId).openProjectIndex(indexClass, null);
	}

	/** The result of a processor run. */
	private static class ProcessorRun {

		/** The result of the processor; {@code null} for analysis steps. */
		private Object result;

		/** The deltas of the indexes it wrote. */
		private Map<String, KeyDelta> deltas = new HashMap<>();
	}

	/** A commit found by a change retriever. */
	private static class PendingCommit {

		/** The name of the change retriever. */
		private final String retrieverName;

		/** The commit. */
		private final CommitDescriptor commit;

		/** Constructor. */
		private PendingCommit(String retrieverName, CommitDescriptor commit) {
			this.retrieverName = retrieverName;
			this.commit = new CommitDescriptor(commit);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof PendingCommit && retrieverName.equals(((PendingCommit) other).retrieverName)
					&& commit.equals(((PendingCommit) other).commit);
		}

		@Override
		public int hashCode() {
			return Objects.hash(retrieverName, commit);
		}
	}

	/** The analysis of a commit under way. */
	private static class CommitAnalysis {

		/** The pending commit it analyses. */
		private final PendingCommit pending;

		/** The analysed commit with its parents. */
		private final ParentedCommitDescriptor commit;

		/** The deltas of the indexes written in the commit so far. */
		private final Map<String, KeyDelta> deltas;

		/** The analysis state of the branch for the commit. */
		private EAnalysisState state;

		/** The index of the next processor to run. */
		private int nextProcessor;

		/** Constructor. */
		private CommitAnalysis(PendingCommit pending, ParentedCommitDescriptor commit,
				Map<String, KeyDelta> retrieverDeltas) {
			this.pending = pending;
			this.commit = commit;
			// Starts with the indexes the change retriever wrote for this commit.
			this.deltas = new HashMap<>(retrieverDeltas);
		}
	}
}
