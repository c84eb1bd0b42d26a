package com.melnevo.index.dataflow.nullpointer;

import static eu.cqse.check.framework.scanner.ETokenType.LPAREN;
import static eu.cqse.check.framework.scanner.ETokenType.RPAREN;

import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Utilities for null related findings
 */
public class NullPointerFindingsCreationUtils {

	/**
	 *
	 * @param nullness   the nullness value to inspect
	 * @param variable   the variable for which the nullness value was computed previously
	 * @param statement  the statement under which the variable has a certain nullness value
	 * @return {@code true} if the given variable with the given {@link ENullness} value under the given statement is an
	 * interesting & reportable finding; {@code false} otherwise
	 */
	static boolean isInterestingNullness(ENullness nullness, String variable, ControlFlowNode statement) {
		// A C++ operand of sizeof is not evaluated, so a variable used only there is never
		// reported.
		if (TokenStreamUtils.getLanguage(statement.getTokens()) == ELanguage.CPP
				&& isOnlyUsedInCSizeOf(variable, statement)) {
			return false;
		}
		if (nullness == ENullness.NULL) {
			return true;
		}

		// MAYBE_NULL is reported only when a nearby null check shows the value can be null;
		// unchecked MAYBE_NULL and UNKNOWN are not reported.
		return nullness == ENullness.MAYBE_NULL && isNullChecked(variable, statement);
	}

	private static boolean isOnlyUsedInCSizeOf(String variable, ControlFlowNode statement) {
		List<IToken> tokens = statement.getTokens();
		CCSMAssert.isTrue(TokenStreamUtils.getLanguage(statement.getTokens()) == ELanguage.CPP,
				"This method works only for CPP");

		// Any occurrence outside a sizeof parenthesis returns false; the loop jumps past each
		// sizeof(...).
		for (int currentIndex = 0; currentIndex < tokens.size(); currentIndex++) {
			String tokenText = tokens.get(currentIndex).getText();
			if (tokenText.equals(variable)) {
				// found a free occurrence of the variable
				return false;
			}

			if (!tokenText.equals("sizeof") || tokens.size() <= currentIndex + 1
					|| tokens.get(currentIndex + 1).getType() != ETokenType.LPAREN) {
				continue;
			}

			// The search starts after the "(", so the first top-level ")" closes the sizeof.
			int parameterClosingIndex = TokenStreamUtils.findFirstTopLevel(tokens, currentIndex + 2,
					EnumSet.of(RPAREN), Arrays.asList(LPAREN), Arrays.asList(RPAREN));
			// A result not past the sizeof token means no closing parenthesis was found.
			if (parameterClosingIndex <= currentIndex) {
				// found no closing paren.
				// Possibly the variable is used in incomplete statement
				return false;
			}

			// The loop increment then moves to the token after the ")".
			currentIndex = parameterClosingIndex;
		}
		return true;
	}

	private static boolean isNullChecked(String variable, ControlFlowNode statement) {
		return isNullCheckedForward(variable, statement) || isNullCheckedBackwards(variable, statement);
	}

	/**
	 * Walks from the dereference through its successors, the dereferencing node itself included,
	 * until a null check is found.
	 */
	private static boolean isNullCheckedForward(String variable, ControlFlowNode statement) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		workList.add(statement);

		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();

			if (seen.contains(node)) {
				continue;
			}

			seen.add(node);

			// A write in the dereferencing node itself also ends the search.
			if (hasWriteForVariable(node, variable)) {
				// When there's a write before any nullcheck, the value could be
				// something different. Therefore, it will not be a null-check
				return false;
			}

			// A merge point means the check may belong to another path; this includes the
			// dereferencing node itself.
			if (node.getPredecessors().size() > 1) {
				return false;
			}

			if (isNullCheckedIn(node, variable)) {
				return true;
			}

			workList.addAll(node.getSuccessors());
		}

		return false;
	}

	private static boolean hasWriteForVariable(ControlFlowNode node, String variable) {
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNullCheckedIn(ControlFlowNode node, String variable) {
		Condition condition = node.getCondition();
		return condition != null && condition.getNullCheckedVariables().contains(variable);
	}


	/**
	 * Starts at the predecessors, so a write in the statement itself is not seen; unlike the
	 * forward walk it crosses merge points, so a check on any path counts.
	 */
	private static boolean isNullCheckedBackwards(String variable, ControlFlowNode statement) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		workList.addAll(statement.getPredecessors());

		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();

			if (seen.contains(node)) {
				continue;
			}

			seen.add(node);

			if (hasWriteForVariable(node, variable)) {
				// going backwards, we have to stop at the first write
				return false;
			}

			if (isNullCheckedIn(node, variable)) {
				return true;
			}

			workList.addAll(node.getPredecessors());
		}

		return false;
	}

	/**
	 * Creates a human readable message from the given data.
	 */
	public static String createMessage(String dereferencedVariable) {
		return "The variable '" + dereferencedVariable
				+ "' may contain a null value at this point and is dereferenced";
	}

}
