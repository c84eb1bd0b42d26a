package org.solmerio.engine.sourcecode.coverage.volume;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A branch of the code for branch coverage: the lines executed if a decision (e.g. the condition
 * of an if) has a certain value, a case of a switch or the body of a method. A branch that does
 * not exist in the code (e.g. the missing else of an if) is marked as not present and refers to
 * the branch it is the alternative of.
 */
public class CodeBranch {

	/** The entity the branch belongs to. */
	private final ShallowEntity entity;

	/** The decision that leads to the branch (e.g. "true", "false", a case label or "others"). */
	private final String decision;

	/** The first line of the branch (1-based). */
	private int startLine;

	/** The last line of the branch (1-based, inclusive). */
	private int endLine;

	/** Whether the branch does not exist in the code. */
	private boolean notPresent;

	/** The branch this one is the alternative of, or {@code null}. */
	private CodeBranch counterBranch;

	/** Constructor for the branch of a whole entity (e.g. a method or a case); the decision is its subtype. */
	public CodeBranch(ShallowEntity entity) {
		// The decision is the entity's subtype string as it stands.
		this(entity, entity.getSubtype());
	}

	/** Constructor for the branch taken if the entity's condition has the given value. */
	public CodeBranch(ShallowEntity entity, boolean decision) {
		// The decision becomes the string "true" or "false".
		this(entity, String.valueOf(decision));
	}

	/** Constructor. The branch covers the lines of the entity. */
	public CodeBranch(ShallowEntity entity, String decision) {
		this.entity = entity;
		this.decision = decision;
		// The range starts as the whole entity and may be changed later through the setters.
		this.startLine = entity.getStartLine();
		this.endLine = entity.getEndLine();
	}

	/** @see #entity */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** @see #decision */
	public String getDecision() {
		return decision;
	}

	/** @see #startLine */
	public int getStartLine() {
		return startLine;
	}

	/** @see #startLine */
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	/** @see #endLine */
	public int getEndLine() {
		return endLine;
	}

	/** @see #endLine */
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	/** @see #notPresent */
	public boolean isBranchNotPresent() {
		return notPresent;
	}

	/** Marks the branch as not existing in the code. */
	public void markBranchAsNotPresent() {
		// This cannot be undone; no method clears the flag.
		notPresent = true;
	}

	/** @see #counterBranch */
	public CodeBranch getCounterBranch() {
		return counterBranch;
	}

	/** @see #counterBranch */
	public void setCounterBranch(CodeBranch counterBranch) {
		// Only this side is set, so the other branch is not linked back.
		this.counterBranch = counterBranch;
	}

	@Override
	public String toString() {
		return entity.getSubtype() + " [" + decision + "] lines " + startLine + "-" + endLine
				+ (notPresent ? " (not present)" : "");
	}
}
