package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndTest;

/** Simple entity class to store changed and deleted tests per commit. */
@SuppressWarnings("serial")
public class TestChangeEntry extends CommitAssociatedObjectBase {

	/** The changed tests. */
	private final List<PartitionAndTest> changedTests = new ArrayList<>();

	/** Tests that were deleted with this commit */
	private final List<PartitionAndTest> deletedTests = new ArrayList<>();

	/** Constructor */
	public TestChangeEntry(CommitDescriptor commit) {
		super(commit);
	}

	/** Getter */
	public List<PartitionAndTest> getChangedTests() {
		// This returns the live list, so changes made by callers alter this entry.
		return changedTests;
	}

	/** Getter */
	public List<PartitionAndTest> getDeletedTests() {
		return deletedTests;
	}

	/** Adder */
	public void addChangedTests(Collection<PartitionAndTest> changedTests) {
		// Tests are appended without deduplication, so the same test can appear more than once.
		// TestDeltaCalculator collapses duplicates with a set.
		this.changedTests.addAll(changedTests);
	}

	/** Adder */
	public void addDeletedTests(Collection<PartitionAndTest> deletedTests) {
		this.deletedTests.addAll(deletedTests);
	}

}
