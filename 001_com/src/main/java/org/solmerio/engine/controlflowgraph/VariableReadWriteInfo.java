package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The variables a control flow node reads, dereferences and writes. Writes are definitions
 * (declarations, possibly with initialization) or assignments.
 */
public class VariableReadWriteInfo {

	/** The read variables. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** The dereferenced variables (e.g. "x" in "x.foo()"). */
	private final Set<String> dereferences = new LinkedHashSet<>();

	/** The definitions, in the order they happen. */
	private final List<VariableWrite> definitions = new ArrayList<>();

	/** The assignments, in the order they happen. */
	private final List<VariableWrite> assignments = new ArrayList<>();

	/** Adds a read variable. */
	public void addRead(String variable) {
		// A set, so reading the same variable twice in a node records it once, in first-read
		// order.
		reads.add(variable);
	}

	/** Adds a dereferenced variable. */
	public void addDereference(String variable) {
		dereferences.add(variable);
	}

	/** Adds a definition. */
	public void addDefinition(VariableWrite definition) {
		// Lists keep duplicates and order: a node writing the same variable twice holds two
		// writes.
		definitions.add(definition);
	}

	/** Adds an assignment. */
	public void addAssignment(VariableWrite assignment) {
		assignments.add(assignment);
	}

	/** @see #reads */
	public Set<String> getReads() {
		return Collections.unmodifiableSet(reads);
	}

	/** @see #dereferences */
	public Set<String> getDereferences() {
		return Collections.unmodifiableSet(dereferences);
	}

	/** @see #definitions */
	public List<VariableWrite> getDefinitions() {
		return Collections.unmodifiableList(definitions);
	}

	/** @see #assignments */
	public List<VariableWrite> getAssignments() {
		return Collections.unmodifiableList(assignments);
	}

	/** Returns all writes: the definitions (including those without initialization), then the assignments. */
	public List<VariableWrite> getAllWrites() {
		// A new list on each call; definitions always come before assignments, whatever their
		// order in the statement.
		List<VariableWrite> writes = new ArrayList<>(definitions);
		writes.addAll(assignments);
		return writes;
	}
}
