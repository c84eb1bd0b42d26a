package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * Removes dead-store findings about event handlers of the type "void …(object A, B)"
 */
public class CsEventHandlerDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/**
	 * Treats a method as an event handler when its root node writes exactly two parameters and the
	 * first is typed object.
	 */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {

		// are there two declarations of parameters in the root node
		ControlFlowNode parameterControlFlowNode = controlFlowGraph.getRoot();
		List<VariableWrite> parameterAssignments = parameterControlFlowNode.getReadWriteInfo().getAllWrites();
		// Exactly two writes are required; handlers with more or fewer parameters are not matched.
		if (parameterAssignments.size() != 2) {
			return false;
		}

		// check in the root node, the signature has two parameters of type
		// object and something that
		// has "event" in its name
		TokenPatternMatch match = new TokenPattern().beginningOfStream()
				.alternative(ETokenType.OBJECT, ETokenType.IDENTIFIER).group(0)
				.sequence(ETokenType.IDENTIFIER, ETokenType.COMMA)
				.sequence(new TokenPattern().sequence(ETokenType.IDENTIFIER)
						.repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
				.group(1)
				.alternative(ETokenType.IDENTIFIER, ETokenType.LT)
				.findFirstMatch(parameterControlFlowNode.getTokens());

		// The second parameter's type, including any namespace qualification, only needs to
		// contain "event" in any case, for example System.EventArgs or MyEventData.
		return match != null && match.groupString(0).equalsIgnoreCase("object")
				&& match.groupString(1).toLowerCase().contains("event");
	}
}
