package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The variables a control flow node reads and writes. */
public class VariableReadWriteInfo {

	/** The read variables. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** The writes, in the order they happen. */
	private final List<VariableWrite> writes = new ArrayList<>();

	/** Adds a read variable. */
	public void addRead(String variable) {
		reads.add(variable);
	}

	/** Adds a write. */
	public void addWrite(VariableWrite write) {
		writes.add(write);
	}

	/** Returns the read variables. */
	public Set<String> getReads() {
		return Collections.unmodifiableSet(reads);
	}

	/** Returns all writes (including declarations without initialization). */
	public List<VariableWrite> getAllWrites() {
		return Collections.unmodifiableList(writes);
	}
}
