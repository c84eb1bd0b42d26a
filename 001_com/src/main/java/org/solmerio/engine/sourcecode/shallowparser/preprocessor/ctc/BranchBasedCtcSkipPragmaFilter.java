package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Removes the code branches whose entities lie in code skipped by CTC++. */
public class BranchBasedCtcSkipPragmaFilter extends CtcSkipPragmaFilterBase {

	/** The branches to filter. */
	private final List<CodeBranch> branches;

	/** Constructor. */
	public BranchBasedCtcSkipPragmaFilter(List<CodeBranch> branches) {
		this.branches = new ArrayList<>(branches);
	}

	/** Returns the branches whose entities do not start in skipped code. */
	public Set<CodeBranch> getRetainedCodeBranches() {
		Set<ShallowEntity> skippedEntities = new HashSet<>();
		for (ShallowEntity entity : getVisitedEntities()) {
			if (isInSkippedRegion(entity)) {
				skippedEntities.add(entity);
			}
		}
		// Input order is kept and duplicate branches collapse.
		Set<CodeBranch> retained = new LinkedHashSet<>();
		for (CodeBranch branch : branches) {
			// The second check also catches branch entities that were never visited.
			if (!skippedEntities.contains(branch.getEntity()) && !isInSkippedRegion(branch.getEntity())) {
				retained.add(branch);
			}
		}
		return retained;
	}
}
