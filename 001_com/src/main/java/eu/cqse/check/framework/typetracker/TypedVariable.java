package eu.cqse.check.framework.typetracker;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * A declared variable (local variable, parameter or attribute) with its type name and modifiers.
 */
public class TypedVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The variable name. */
	private final String variableName;

	/** The type name as written in the declaration. */
	private final String typeName;

	/** The modifiers (such as final, ref, IMPORTING). */
	private final Set<ETokenType> modifiers;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, Set<ETokenType> modifiers) {
		this.variableName = variableName;
		this.typeName = typeName;
		// EnumSet.copyOf rejects an empty collection that is not an EnumSet. A non-empty set is
		// copied, so later changes to the caller's set do not affect this variable.
		if (modifiers.isEmpty()) {
			this.modifiers = Collections.emptySet();
		} else {
			this.modifiers = Collections.unmodifiableSet(EnumSet.copyOf(modifiers));
		}
	}

	/** Returns the variable name. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the type name. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns whether the variable has the given modifier. */
	public boolean hasModifier(ETokenType modifier) {
		return modifiers.contains(modifier);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TypedVariable)) {
			return false;
		}
		TypedVariable variable = (TypedVariable) other;
		// Name, type and modifiers must all match; the type tracker relies on this to reuse an
		// already visible variable.
		return variableName.equals(variable.variableName) && typeName.equals(variable.typeName)
				&& modifiers.equals(variable.modifiers);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(variableName, typeName, modifiers);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The type comes first, e.g. "int x".
		return typeName + " " + variableName;
	}
}
