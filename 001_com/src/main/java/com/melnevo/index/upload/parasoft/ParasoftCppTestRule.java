package com.melnevo.index.upload.parasoft;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.melnevo.index.upload.IExternalToolRule;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * A rule of Parasoft C/C++test. Parasoft splits a rule of a coding standard into variants whose ids differ only
 * in a trailing letter (e.g. <code>MISRA2004-12_1_a</code> and <code>MISRA2004-12_1_b</code>); these are one rule
 * here, whose id is the common part.
 */
public class ParasoftCppTestRule implements IExternalToolRule {

	/** The rule's id. */
	private final String id;

	/** The description of the rule. */
	private final String description;

	/** Parasoft's severity, from 1 (highest) to 5. */
	private final int severity;

	/** The ids of the Parasoft rules that make up this rule. */
	private final Set<String> parasoftRuleIds = new TreeSet<>();

	/** Constructor. */
	public ParasoftCppTestRule(String id, String description, int severity) {
		this.id = id;
		this.description = description;
		this.severity = severity;
	}

	/** Adds the id of a Parasoft rule that belongs to this rule. */
	void addParasoftRuleId(String parasoftRuleId) {
		// The TreeSet keeps the variant ids sorted and drops duplicates.
		parasoftRuleIds.add(parasoftRuleId);
	}

	/** Returns the ids of the Parasoft rules that make up this rule. */
	public Set<String> getParasoftRuleIds() {
		// Read-only view; ids added later show through it.
		return Collections.unmodifiableSet(parasoftRuleIds);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return description;
	}

	@Override
	public String getFullDescription() {
		// Lists the variant ids in sorted order, e.g. "Desc (Parasoft rules MISRA2004-12_1_a,
		// MISRA2004-12_1_b)".
		return description + " (Parasoft rules " + String.join(", ", parasoftRuleIds) + ")";
	}

	/** Severities 1 and 2 are errors, the others warnings. */
	@Override
	public EFindingEnablement getFindingEnablement() {
		// Any value of 2 or less, including 0 and negatives, gives RED; everything above gives
		// YELLOW.
		if (severity <= 2) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
