package org.solmerio.engine.architecture.assessment.shared;

import java.io.Serializable;
import java.util.Objects;

/** A dependency from a source type (or file) to a target type (or file). */
public class TypeDependency implements Serializable, Comparable<TypeDependency> {

	private static final long serialVersionUID = 1L;

	/** The depending type. */
	private final String source;

	/** The type depended on. */
	private final String target;

	/** Constructor. */
	public TypeDependency(String source, String target) {
		this.source = source;
		this.target = target;
	}

	/** @see #source */
	public String getSource() {
		return source;
	}

	/** @see #target */
	public String getTarget() {
		return target;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TypeDependency)) {
			return false;
		}
		TypeDependency otherDependency = (TypeDependency) other;
		// Source and target must not be null, or equals and compareTo throw NullPointerException.
		return source.equals(otherDependency.source) && target.equals(otherDependency.target);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal dependencies have equal hash codes.
		return Objects.hash(source, target);
	}

	@Override
	public int compareTo(TypeDependency other) {
		// Orders by source first, then target: "a -> z" sorts before "b -> a".
		int result = source.compareTo(other.source);
		if (result == 0) {
			result = target.compareTo(other.target);
		}
		return result;
	}

	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
