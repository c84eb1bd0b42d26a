package org.solmerio.engine.architecture.scope;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A constraint on dependencies independent of components: types whose names match the source
 * pattern must not depend on types whose names match the target pattern. The assessment records
 * the dependencies that violate it.
 */
public class Constraint {

	/** Regular expression of the constrained (depending) types. */
	@JsonProperty("source")
	private final String sourcePattern;

	/** Regular expression of the types that must not be depended on. */
	@JsonProperty("target")
	private final String targetPattern;

	/** The dependencies that violate the constraint. */
	@JsonIgnore
	private final Set<TypeDependency> violatingDependencies = new TreeSet<>();

	/** Constructor. */
	@JsonCreator
	public Constraint(@JsonProperty("source") String sourcePattern, @JsonProperty("target") String targetPattern) {
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Records the dependency if it violates the constraint. */
	public void checkDependency(TypeDependency dependency) {
		// Pattern.matches needs the whole type name to match, not just a part of it. Both patterns
		// must match, and they are compiled again on each call.
		if (Pattern.matches(sourcePattern, dependency.getSource())
				&& Pattern.matches(targetPattern, dependency.getTarget())) {
			// Kept in a TreeSet, so a dependency is recorded once however often it is checked.
			// TypeDependency must be comparable.
			violatingDependencies.add(dependency);
		}
	}

	/** @see #violatingDependencies */
	public Set<TypeDependency> getViolatingDependencies() {
		return Collections.unmodifiableSet(violatingDependencies);
	}

	@Override
	public String toString() {
		// For example "a\..* must not depend on b\..*".
		return sourcePattern + " must not depend on " + targetPattern;
	}
}
