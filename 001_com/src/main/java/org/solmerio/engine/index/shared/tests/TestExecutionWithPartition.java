package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A test execution stored for a partition (of external uploads), with the commit it was uploaded for and
 * the commits of the executions it replaces (its predecessors).
 */
public class TestExecutionWithPartition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The test execution. */
	private final TestExecution testExecution;

	/** The partition. */
	private final String partition;

	/** The commit of the execution. */
	private final CommitDescriptor commit;

	/** The commits of the preceding executions of the same test. */
	private final List<CommitDescriptor> predecessorCommits;

	/** Constructor. */
	public TestExecutionWithPartition(TestExecution testExecution, String partition, CommitDescriptor commit,
			List<CommitDescriptor> predecessorCommits) {
		this.testExecution = testExecution;
		this.partition = partition;
		this.commit = commit;
		// Copies the list so later changes by the caller do not alter this execution; a null list
		// throws a NullPointerException.
		this.predecessorCommits = new ArrayList<>(predecessorCommits);
	}

	/**
	 * Merges the executions of one test coming from the parents of a merge commit: the execution of the
	 * latest commit is kept, its partition is used and the commits of all merged executions become the
	 * predecessors.
	 */
	public static TestExecutionWithPartition merge(CommitDescriptor mergeCommit,
			List<TestExecutionWithPartition> executions) {
		// The get() below relies on this check, since an empty list has no maximum.
		CCSMAssert.isFalse(executions.isEmpty(), "Need at least one test execution to merge");
		// Requires CommitDescriptor to be comparable; the execution with the greatest commit
		// supplies both the kept execution and the partition.
		TestExecutionWithPartition latest = executions.stream()
				.max(Comparator.comparing(TestExecutionWithPartition::getCommit)).get();
		// Only the commits of the merged executions are kept; the predecessor commits stored in
		// those executions are not carried over.
		List<CommitDescriptor> predecessors = CollectionUtils.mapDistinct(executions,
				TestExecutionWithPartition::getCommit);
		return new TestExecutionWithPartition(latest.getTestExecution(), latest.getPartition(), mergeCommit,
				predecessors);
	}

	/** Returns the test execution. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the commit of the execution. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the commits of the preceding executions. */
	public UnmodifiableList<CommitDescriptor> getPredecessorCommits() {
		// Callers get a read-only list, so the predecessors stay as the constructor set them.
		return CollectionUtils.asUnmodifiable(predecessorCommits);
	}

	@Override
	public String toString() {
		return testExecution + " in " + partition + " at " + commit;
	}
}
