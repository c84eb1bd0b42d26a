package org.solmerio.engine.index.analysis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.cqse.check.framework.shallowparser.SubTypeNames;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Computes the cyclomatic complexity of code from its shallow entities. */
public class CyclomaticComplexityAnalyzer {

	/** Subtypes of statements that branch the control flow. */
	private static final Set<String> BRANCHING_SUBTYPES = new HashSet<>();

	static {
		BRANCHING_SUBTYPES.addAll(Arrays.asList(SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES));
		BRANCHING_SUBTYPES.addAll(Arrays.asList(SubTypeNames.LOOP_SUB_TYPE_NAMES));
		// Subtypes are matched in lower case, so entries added here must be lower case to match.
		BRANCHING_SUBTYPES.addAll(Arrays.asList("case", "catch", "except", "when", "rescue"));
	}

	/**
	 * Returns the number of branching statements (conditions, loops, cases, catches) in the entities and their
	 * children. The cyclomatic complexity of a method is this number plus one.
	 */
	public static int computeComplexity(List<ShallowEntity> entities) {
		// An empty list gives 0.
		int complexity = 0;
		for (ShallowEntity entity : entities) {
			// Entities without a subtype never count. Children are counted at every level, so an
			// if containing a for gives 2.
			if (entity.getSubtype() != null && BRANCHING_SUBTYPES.contains(entity.getSubtype().toLowerCase(Locale.ROOT))) {
				complexity++;
			}
			complexity += computeComplexity(entity.getChildren());
		}
		return complexity;
	}
}
