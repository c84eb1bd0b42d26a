package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.Option;

/**
 * A tool that copies the external-analysis-results store to a new store with some filter options applied
 * (<em>-i, -p, -b</em>) and/or removes certain categories of findings.
 */
public class ExternalAnalysisResultsBackupMinimizer extends StoreModifierBase {

	/** Schema for {@link ExternalAnalysisResultIndex}. */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/** A command line option that describes a timestamp that shall be ignored during copy. */
	private final Set<Long> ignoredTimestamps = new HashSet<>();

	/** A command line option that is used to determine which partitions shall be ignored during copy. */
	private final Set<String> ignoredPartitions = new HashSet<>();

	/** A command line option that is used to determine which branches shall be ignored during copy. */
	private final Set<String> ignoredBranches = new HashSet<>();

	/** A command line option that is used to determine which categories of findings shall be removed. */
	private final Set<String> categories = new HashSet<>();

	/** A command line option that is used to determine which paths of external files shall be ignored during copy. */
	private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();

	/** A command line option that is used to determine the start timestamp of the period of time that will be kept. */
	private long startTimestamp = 0L;

	/**
	 * Copies minimized commits from input to output.
	 */
	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Each branch is handled independently, and the last added commit is tracked per branch.
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			String branch = entry.getKey();
			if (ignoredBranches.contains(branch)) {
				System.out.println("    Skipping ignored branch: " + branch);
				continue;
			}

			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;
			ParentedCommitDescriptor lastAddedCommitDescriptor = null;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				// The counter is incremented before printing, so numbering starts at 1.
				System.out.println("  Commit " + ++count + " of " + commits.size() + " (branch: " + branch + ")");
				// The commit info is read from the input first, because the partition and
				// timestamp filters need it before anything is copied.
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
								commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
				ExternalAnalysisCommitInfo commit = index.getCommitInfo();
				// Skipped commits do not become lastAddedCommitDescriptor, so the next kept commit
				// is reparented onto the previous kept one.
				if (!isIncluded(commit)) {
					System.out.println("    Skipping ignored commit: " + commit.getCommit());
					continue;
				}
				// This must happen before copyCommit, because copyCommit uses the first parent as
				// the output base.
				commitDescriptor = fixParentCommits(lastAddedCommitDescriptor, commitDescriptor);

				printlnCommit("in:  ", commit);
				lastAddedCommitDescriptor = commitDescriptor;
				printlnCommit("out: ",
						ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore, outputStore,
								includeExclude, categories));
			}
		}
	}

	/** Main method. */
	public static void main(String[] args) {
		DriverUtils.initLogger();
		ExternalAnalysisResultsBackupMinimizer minimizer = new ExternalAnalysisResultsBackupMinimizer();
		minimizer.initFromCommandLine(args);
		minimizer.run();
	}

	/**
	 * If the parent of the current commit is not the last added commit, the parent is replaced
	 * by the last added commit, or the parents are cleared if no commit was added yet.
	 */
	private static ParentedCommitDescriptor fixParentCommits(ParentedCommitDescriptor lastAddedCommitDescriptor,
			ParentedCommitDescriptor commitDescriptor) throws AssertionError {
		CommitDescriptor parentCommit = commitDescriptor.getFirstParentCommit();
		// An external commit may have at most one parent. A commit with more parents aborts the
		// run.
		CCSMAssert.isTrue(commitDescriptor.getParentCommits().size() <= 1,
				"did not expect more than one parent in an external commit.");

		// A parent equal to the last added commit is kept as it is, and a parentless commit stays
		// parentless. Example: with commits A, B, C where B is skipped, C's parent B is replaced
		// by A.
		if (parentCommit != null && !parentCommit.equals(lastAddedCommitDescriptor)) {
			if (lastAddedCommitDescriptor == null) {
				// The first kept commit of a branch becomes a root, since its original parent was
				// not copied before it.
				commitDescriptor = new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
			} else {
				commitDescriptor = new ParentedCommitDescriptor(commitDescriptor,
						Arrays.asList(new CommitDescriptor[] { lastAddedCommitDescriptor }));
			}
		}

		return commitDescriptor;
	}

	/**
	 * Returns whether the given commit is included (not in an ignored partition, not at an ignored timestamp
	 * and within the time range). Whether a path is excluded or not is determined when the commit is copied.
	 */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}
		long timestamp = commit.getTimestamp();
		// Both bounds are inclusive. The default start of 0 keeps everything from the beginning.
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp && timestamp <= endTimestamp;
	}

	/** Sets the start timestamp. */
	@Option(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// Zero also means "unset", so an explicit start of 0 does not block a later setting.
		exitIfFalse(this.startTimestamp == 0L, "May only set start timestamp once!");
		this.startTimestamp = timestamp;
	}

	/** Adds an ignored timestamp for which to drop all commits. */
	@Option(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		this.ignoredTimestamps.add(timestamp);
	}

	/** Adds an ignored branch for which to drop all commits. */
	@Option(shortName = 'b', longName = "branch", description = "Adds a branch to be ignored.")
	public void addIgnoredBranch(String branch) {
		this.ignoredBranches.add(branch);
	}

	/** Adds an ignored partition for which to drop all results. */
	@Option(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		this.ignoredPartitions.add(partition);
	}

	/** Adds an path include pattern for which to keep elements. */
	@Option(shortName = 'n', longName = "include", description = "Adds a path include ANT pattern.")
	public void addIncludeAntPattern(String pattern) {
		this.includeExclude.addIncludePattern(pattern);
	}

	/** Adds an path exclude pattern for which to remove elements. */
	@Option(shortName = 'x', longName = "exclude", description = "Adds a path exclude ANT pattern.")
	public void addExcludeAndPattern(String pattern) {
		this.includeExclude.addExcludePattern(pattern);
	}

	/** Adds a category for which to remove all findings. */
	@Option(shortName = 'r', longName = "remove", description = "Adds a category for which to remove findings, e.g., FxCop.")
	public void addCategory(String category) {
		this.categories.add(category);
	}

	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}
}
