package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import java.util.Set;
import java.util.TreeSet;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Determines the lines of the visited entities that lie in code skipped by CTC++. */
public class LineBasedCtcSkipPragmaFilter extends CtcSkipPragmaFilterBase {

	/** Returns the lines (1-based) of the visited entities that start in skipped code. */
	public Set<Integer> getLinesInCtcSkip() {
		Set<Integer> lines = new TreeSet<>();
		for (ShallowEntity entity : getVisitedEntities()) {
			if (isInSkippedRegion(entity)) {
				// Every line from start to end counts, including lines of nested entities, though
				// only the start offset decides.
				for (int line = entity.getStartLine(); line <= entity.getEndLine(); line++) {
					lines.add(line);
				}
			}
		}
		return lines;
	}
}
