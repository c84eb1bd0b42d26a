package org.solmerio.engine.controlflowgraph;

import java.io.Serializable;
import java.util.Objects;

/** A write of a variable in a control flow node, e.g. an assignment or an initialized declaration. */
public class VariableWrite implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kinds of writes. */
	public enum EVariableWriteType {

		/** The variable gets a literal or a newly created object (see {@link VariableWrite#getAssignedValue()}). */
		VALUE,

		/** The variable gets null. */
		NULL,

		/** The variable is declared without being initialized. */
		EMPTY,

		/** The variable gets the value of another variable (see {@link VariableWrite#getValueVariable()}). */
		VARIABLE,

		/** The variable gets the value of any other expression, e.g. a method call or a parameter value. */
		OTHER
	}

	/** The written variable. */
	private final String changedVariable;

	/** The kind of write. */
	private final EVariableWriteType type;

	/** The text of the assigned value ("new" for created objects, else the expression), or {@code null} if there is none. */
	private final String assignedValue;

	/** The variable whose value is assigned (as in "a = b"), or {@code null}. */
	private final String valueVariable;

	/** Whether the variable gets the default value of its type (e.g. a declaration without initializer). */
	private final boolean defaultInitialization;

	/** Constructor. */
	public VariableWrite(String changedVariable, EVariableWriteType type, String assignedValue, String valueVariable,
			boolean defaultInitialization) {
		this.changedVariable = changedVariable;
		this.type = type;
		this.assignedValue = assignedValue;
		this.valueVariable = valueVariable;
		this.defaultInitialization = defaultInitialization;
	}

	/** @see #changedVariable */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** @see #type */
	public EVariableWriteType getType() {
		return type;
	}

	/** @see #assignedValue */
	public String getAssignedValue() {
		return assignedValue;
	}

	/** @see #valueVariable */
	public String getValueVariable() {
		return valueVariable;
	}

	/** @see #defaultInitialization */
	public boolean isDefaultInitialization() {
		return defaultInitialization;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof VariableWrite)) {
			return false;
		}
		VariableWrite otherWrite = (VariableWrite) other;
		// changedVariable is compared without a null check, so it must be non-null; assignedValue
		// and valueVariable may be null. Instances of subclasses can be equal to instances of this
		// class.
		return changedVariable.equals(otherWrite.changedVariable) && type == otherWrite.type
				&& Objects.equals(assignedValue, otherWrite.assignedValue)
				&& Objects.equals(valueVariable, otherWrite.valueVariable)
				&& defaultInitialization == otherWrite.defaultInitialization;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals; change both together.
		return Objects.hash(changedVariable, type, assignedValue, valueVariable, defaultInitialization);
	}

	@Override
	public String toString() {
		// For example "x = null (NULL)" for an assumed null, or "p = p (OTHER)" for a parameter,
		// which stores its own name as assigned value.
		return changedVariable + " = " + assignedValue + " (" + type + ")";
	}
}
