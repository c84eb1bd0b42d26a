package com.melnevo.index.admin.instance_comparison.comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.diff.LineBasedDiffer;

/** Highlights the lines that differ between the local and the remote value. */
class InstanceComparisonDiffEntryTest {

	/** Only the changed line is bracketed on each side; brackets in the text are escaped. */
	@Test
	void changedLinesAreHighlighted() {
		String local = "same\nold [x]";
		String remote = "same\nnew";

		InstanceComparisonDiffEntry entry = new InstanceComparisonDiffEntry("key", local, remote,
				new LineBasedDiffer(false).performDiff(local, remote));

		// Only the differing line is bracketed. The literal [x] is escaped as \[x\] so it cannot
		// be read as a highlight.
		assertEquals("same\n[old \\[x\\]]", entry.getLocalValue());
		assertEquals("same\n[new]", entry.getRemoteValue());
	}
}
