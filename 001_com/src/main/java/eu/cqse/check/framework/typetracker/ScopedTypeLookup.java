package eu.cqse.check.framework.typetracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup of the variables visible in a scope; unknown names are looked up in the enclosing scope.
 */
public class ScopedTypeLookup {

	/** The enclosing scope (may be null). */
	private final ScopedTypeLookup parent;

	/** The variables of this scope. */
	private final Map<String, TypedVariable> variables = new HashMap<>();

	/** Creates a lookup without enclosing scope. */
	public ScopedTypeLookup() {
		this(null);
	}

	/** Creates a lookup nested in the given scope. */
	public ScopedTypeLookup(ScopedTypeLookup parent) {
		this.parent = parent;
	}

	/** Adds (or shadows) a variable in this scope. */
	public void putTypeInfo(String variableName, TypedVariable variable) {
		// A name already in this scope is replaced; entries of enclosing scopes are untouched, so
		// shadowing is per scope.
		variables.put(variableName, variable);
	}

	/** Returns the variable with the given name visible in this scope or null. */
	public TypedVariable getTypeInfo(String variableName) {
		// Inner scopes win. The search walks up the enclosing scopes and gives null if none has
		// the name.
		TypedVariable variable = variables.get(variableName);
		if (variable == null && parent != null) {
			return parent.getTypeInfo(variableName);
		}
		return variable;
	}
}
