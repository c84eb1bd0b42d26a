package org.solmerio.engine.controlflowgraph.heuristics.clike;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.lib.commons.collections.PairList;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Builds control flow graphs of methods of C-like languages from their shallow entities: the root
 * node is the method header (defining the parameters), each statement becomes a node, branches
 * and loops become the edges between them, and all paths end in a synthetic exit node. Lambdas
 * get graphs of their own, attached to the node they are defined in. Variables not declared in
 * the method are global (fields).
 */
public abstract class CLikeDataFlowHeuristicBase implements IDataFlowHeuristic {

	/** Subtypes of statements with a condition. */
	private static final Set<String> CONDITIONAL_SUBTYPES = Set.of("if", "else if", "while", "for", "foreach",
			"switch");

	/** Operators that, between the parentheses of a condition that holds, leave its comparisons unknown. */
	private static final Set<ETokenType> UNKNOWN_WHERE_HOLDS = EnumSet.of(ETokenType.OROR, ETokenType.OR,
			ETokenType.XOR, ETokenType.QUESTION);

	/** Operators that, between the parentheses of a condition that fails, leave its comparisons unknown. */
	private static final Set<ETokenType> UNKNOWN_WHERE_FAILS = EnumSet.of(ETokenType.ANDAND, ETokenType.AND,
			ETokenType.XOR, ETokenType.QUESTION);

	/** Subtypes of statements whose header declares variables. */
	private static final Set<String> DECLARING_HEADER_SUBTYPES = Set.of("for", "foreach", "catch", "using", "fixed",
			"try");

	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executables = new PairList<>();
		// Top-level methods get their bare name; methods of named types get dotted prefixes, e.g.
		// "Outer.Inner.run".
		collectExecutables(entities, "", executables);
		return executables;
	}

	/** Collects the methods with body below the entities, with the annotations directly before them. */
	private static void collectExecutables(List<ShallowEntity> entities, String prefix,
			PairList<String, List<ShallowEntity>> executables) {
		for (int i = 0; i < entities.size(); i++) {
			ShallowEntity entity = entities.get(i);
			if (entity.getType() == EShallowEntityType.METHOD && isExecutable(entity)) {
				List<ShallowEntity> executableEntities = new ArrayList<>();
				// Walks back over the annotations directly before the method and inserts each at
				// the front, keeping source order: [@A, @B, m] gives [@A, @B, m]. Any other entity
				// stops the walk.
				for (int j = i - 1; j >= 0 && isAnnotation(entities.get(j)); j--) {
					executableEntities.add(0, entities.get(j));
				}
				executableEntities.add(entity);
				executables.add(prefix + entity.getName(), executableEntities);
			}
			String childPrefix = prefix;
			// A type without a name adds no prefix, so its methods carry the enclosing prefix.
			if (entity.getType() == EShallowEntityType.TYPE && entity.getName() != null) {
				childPrefix = prefix + entity.getName() + ".";
			}
			// Method children are not searched, so nothing nested in a method body becomes an
			// executable of its own.
			if (entity.getType() != EShallowEntityType.METHOD) {
				collectExecutables(entity.getChildren(), childPrefix, executables);
			}
		}
	}

	/** Returns whether the method entity has a body (lambdas belong to the executable containing them). */
	private static boolean isExecutable(ShallowEntity method) {
		String subtype = method.getSubtype();
		// Leaves out lambdas and bodiless methods (subtypes ending in "declaration").
		return method.getName() != null && subtype != null && !"lambda".equals(subtype)
				&& !subtype.endsWith("declaration");
	}

	/** Returns whether the entity is an annotation. */
	private static boolean isAnnotation(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && "annotation".equals(entity.getSubtype());
	}

	@Override
	public ControlFlowGraph createControlFlow(List<ShallowEntity> executableEntities, String executableName,
			DataFlowContext context) {
		// The method is always last; the entities before it are its annotations.
		ShallowEntity method = executableEntities.get(executableEntities.size() - 1);
		return buildGraph(executableEntities, method, executableName, context.getDefUseHeuristic());
	}

	/** Builds the graph of the method (or lambda). */
	private static ControlFlowGraph buildGraph(List<ShallowEntity> executableEntities, ShallowEntity method,
			String executableName, IDefUseHeuristic defUse) {
		List<IToken> header = method.ownStartTokens();
		ControlFlowNode root = new ControlFlowNode(header, false, false);
		List<String> parameters;
		// Lambda parameters come from the tokens before the arrow instead of the def-use
		// heuristic's parameter parsing.
		if ("lambda".equals(method.getSubtype())) {
			parameters = getLambdaParameters(header);
		} else {
			parameters = defUse.getParameterNames(header);
		}
		// Each parameter gets a definition in the root with its own name as assigned value, so
		// reads of it have a reaching definition and it counts as local below.
		for (String parameter : parameters) {
			// an out parameter (C#) brings no value in: the method writes it (a default initialization)
			root.getReadWriteInfo().addDefinition(new VariableWrite(parameter, EVariableWriteType.OTHER, parameter,
					null, isOutParameter(header, parameter)));
		}
		ControlFlowNode exit = new ControlFlowNode();
		GraphBuilder builder = new GraphBuilder(defUse, exit, executableName);
		List<ControlFlowNode> start = Collections.singletonList(root);
		// a constructor's initializer list (": width(size)", ": base(x)") reads the parameters before the body
		int open = TokenStreamUtils.firstTokenOfType(header, ETokenType.LPAREN);
		// Index just after the parameter list's closing parenthesis. For "Foo ( int size ) : width
		// ( size ) {" open is 1 and two tokens lie between the parentheses, so colon is 1 + 2 + 2
		// = 5.
		int colon = open + TokenStreamUtils.tokensBetweenWithNesting(header, open, ETokenType.LPAREN,
				ETokenType.RPAREN).size() + 2;
		// open >= 0 rules out headers without a parenthesis.
		if (open >= 0 && colon < header.size() && header.get(colon).getType() == ETokenType.COLON) {
			// The initializer list becomes its own node between root and body, from the colon to
			// the end of the header.
			start = Collections.singletonList(builder.createNode(method, header.subList(colon, header.size()), false,
					false));
			root.addSuccessor(start.get(0));
		}
		List<ControlFlowNode> ends = builder.buildSequence(method.getChildren(), start);
		// Ends are the paths that run off the end of the body; return and throw nodes are already
		// linked to the exit.
		connect(ends, exit);

		// A variable defined anywhere in the method counts as local for the whole method; scopes
		// are not tracked. Lambda graph nodes belong to their own builder and do not count here.
		Set<String> locals = new LinkedHashSet<>(parameters);
		Set<String> used = new LinkedHashSet<>();
		for (ControlFlowNode node : builder.createdNodes) {
			for (VariableWrite definition : node.getReadWriteInfo().getDefinitions()) {
				locals.add(definition.getChangedVariable());
			}
			for (VariableWrite assignment : node.getReadWriteInfo().getAssignments()) {
				used.add(assignment.getChangedVariable());
			}
			used.addAll(node.getReadWriteInfo().getReads());
		}
		// File-scope variables come first, then every read or assigned variable with no local
		// definition, in first-use order.
		Set<String> globals = new LinkedHashSet<>(defUse.getFileScopeVariables());
		for (String variable : used) {
			if (!locals.contains(variable)) {
				globals.add(variable);
			}
		}
		return new ControlFlowGraph(executableEntities, executableName, root, exit, false, globals);
	}

	/** Returns whether the parameter is declared "out" in the header (commas between type arguments go on). */
	private static boolean isOutParameter(List<IToken> header, String parameter) {
		boolean out = false;
		int depth = 0;
		for (IToken token : header) {
			ETokenType type = token.getType();
			// Depth counts angle brackets so a comma in type arguments, as in "out Dictionary<K,
			// V> d", does not end the out parameter.
			depth += type == ETokenType.LT ? 1 : type == ETokenType.GT ? -1 : 0;
			// The flag turns on at "out" and stays on until a comma at depth 0. For "(out int a,
			// int b)", a is out and b is not.
			out = type == ETokenType.OUT || out && (type != ETokenType.COMMA || depth > 0);
			if (out && token.getText().equals(parameter)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the parameters of a lambda: the identifiers before its arrow. */
	private static List<String> getLambdaParameters(List<IToken> header) {
		List<String> parameters = new ArrayList<>();
		for (IToken token : header) {
			// Either arrow token type ends the parameter part.
			if (token.getType() == ETokenType.ARROW || token.getType() == ETokenType.EQGT) {
				break;
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				parameters.add(token.getText());
			}
		}
		// One identifier, as in "x -> ..." or "(x) -> ...", is the name. With more, type names may
		// be among them, so only identifiers followed by a comma, closing parenthesis or arrow are
		// kept: "(String s) ->" first gives [String, s], then [s]; "(a, b) ->" gives [a, b] either
		// way.
		if (parameters.size() > 1) {
			// typed parameters ("(String a, int b)") name the variable after the type
			List<String> names = new ArrayList<>();
			for (int i = 0; i < header.size(); i++) {
				ETokenType type = header.get(i).getType();
				if (type == ETokenType.ARROW || type == ETokenType.EQGT) {
					break;
				}
				ETokenType next = i + 1 < header.size() ? header.get(i + 1).getType() : null;
				if (type == ETokenType.IDENTIFIER && (next == ETokenType.COMMA || next == ETokenType.RPAREN
						|| next == ETokenType.ARROW || next == ETokenType.EQGT)) {
					names.add(header.get(i).getText());
				}
			}
			return names;
		}
		return parameters;
	}

	/** Adds edges from all predecessors to the node. */
	private static void connect(List<ControlFlowNode> predecessors, ControlFlowNode node) {
		for (ControlFlowNode predecessor : predecessors) {
			predecessor.addSuccessor(node);
		}
	}

	/** The targets of break and continue statements within a loop or switch. */
	private static class JumpFrame {

		/** The node continue statements go to ({@code null} for a switch). */
		private final ControlFlowNode continueTarget;

		/** The break statements. */
		private final List<ControlFlowNode> breaks = new ArrayList<>();

		/** Constructor. */
		private JumpFrame(ControlFlowNode continueTarget) {
			this.continueTarget = continueTarget;
		}
	}

	/** Builds the nodes and edges of one graph. */
	private static class GraphBuilder {

		/** The def-use heuristic. */
		private final IDefUseHeuristic defUse;

		/** The exit node. */
		private final ControlFlowNode exit;

		/** The name of the executable (for naming lambda graphs). */
		private final String executableName;

		/** The enclosing loops and switches, innermost first. */
		private final Deque<JumpFrame> jumpFrames = new ArrayDeque<>();

		/** All nodes created (except root and exit). */
		private final List<ControlFlowNode> createdNodes = new ArrayList<>();

		/** Constructor. */
		private GraphBuilder(IDefUseHeuristic defUse, ControlFlowNode exit, String executableName) {
			this.defUse = defUse;
			this.exit = exit;
			this.executableName = executableName;
		}

		/** Builds the statements one after the other; returns the nodes the next statement follows. */
		private List<ControlFlowNode> buildSequence(List<ShallowEntity> statements, List<ControlFlowNode> predecessors) {
			// An empty list means the point is unreachable (after return, throw, break or
			// continue); later statements still get nodes, with no incoming edge.
			List<ControlFlowNode> current = predecessors;
			for (int i = 0; i < statements.size(); i++) {
				ShallowEntity statement = statements.get(i);
				// Non-statement children such as lambdas are skipped; createNode builds the lambda
				// graphs.
				if (statement.getType() != EShallowEntityType.STATEMENT) {
					continue;
				}
				String subtype = lowerSubtype(statement);
				if (subtype.equals("if")) {
					List<ShallowEntity> chain = new ArrayList<>();
					chain.add(statement);
					// Else parts are siblings following the if; they are gathered so they become
					// its branches. Catch and finally parts are gathered the same way below.
					while (i + 1 < statements.size() && isElsePart(statements.get(i + 1))) {
						chain.add(statements.get(++i));
					}
					current = buildIf(chain, current);
				} else if (subtype.equals("try")) {
					List<ShallowEntity> chain = new ArrayList<>();
					chain.add(statement);
					while (i + 1 < statements.size() && isTryPart(statements.get(i + 1))) {
						chain.add(statements.get(++i));
					}
					current = buildTry(chain, current);
				} else {
					current = buildStatement(statement, subtype, current);
				}
			}
			return current;
		}

		/** Builds a statement other than if and try chains. */
		private List<ControlFlowNode> buildStatement(ShallowEntity statement, String subtype,
				List<ControlFlowNode> predecessors) {
			switch (subtype) {
			case "while":
			case "for":
			case "foreach":
				return buildLoop(statement, predecessors);
			case "do":
				return buildDoWhile(statement, predecessors);
			case "switch":
				return buildSwitch(statement, predecessors);
			case "block":
			case "else":
			case "else if":
			case "catch":
			case "finally":
				// Reached for such a part with no if or try right before it; its body is then
				// built as a plain sequence.
				return buildSequence(statement.getChildren(), predecessors);
			case "empty statement":
				// Adds no node; the next statement follows the same predecessors.
				return predecessors;
			case "simple statement":
			case "local variable":
				return buildSimpleStatement(statement, subtype.equals("local variable"), predecessors);
			default:
				// Any other statement gets a header node followed unconditionally by its body.
				ControlFlowNode header = createNode(statement, statement.ownStartTokens(),
						DECLARING_HEADER_SUBTYPES.contains(subtype), false);
				connect(predecessors, header);
				return buildSequence(statement.getChildren(), Collections.singletonList(header));
			}
		}

		/** Builds a simple statement, handling return, throw, break and continue. */
		private List<ControlFlowNode> buildSimpleStatement(ShallowEntity statement, boolean isDeclaration,
				List<ControlFlowNode> predecessors) {
			List<IToken> tokens = ownTokens(statement);
			ControlFlowNode node = createNode(statement, tokens, isDeclaration, false);
			connect(predecessors, node);
			ETokenType first = tokens.isEmpty() ? null : tokens.get(0).getType();
			// Return and throw go straight to the exit node; the empty result makes what follows
			// unreachable.
			if (first == ETokenType.RETURN || first == ETokenType.THROW) {
				node.addSuccessor(exit);
				return Collections.emptyList();
			}
			// Outside any loop or switch a break is an ordinary statement; inside, it becomes an
			// end of the innermost one.
			if (first == ETokenType.BREAK && !jumpFrames.isEmpty()) {
				jumpFrames.peek().breaks.add(node);
				return Collections.emptyList();
			}
			if (first == ETokenType.CONTINUE) {
				// Switch frames have no target and are skipped, so continue reaches the innermost
				// loop; outside any loop it is an ordinary statement.
				ControlFlowNode target = findContinueTarget();
				if (target != null) {
					node.addSuccessor(target);
					node.setContinuesWithLoopReturnEdge(true);
					return Collections.emptyList();
				}
			}
			return Collections.singletonList(node);
		}

		/** Returns the head of the innermost loop or {@code null}. */
		private ControlFlowNode findContinueTarget() {
			for (JumpFrame frame : jumpFrames) {
				if (frame.continueTarget != null) {
					return frame.continueTarget;
				}
			}
			return null;
		}

		/** Builds an if with its else-if and else parts. */
		private List<ControlFlowNode> buildIf(List<ShallowEntity> chain, List<ControlFlowNode> predecessors) {
			List<ControlFlowNode> ends = new ArrayList<>();
			// Each condition's false branch leads to the next else-if condition; without a final
			// else it is one of the ends of the whole if.
			List<ControlFlowNode> falsePredecessors = predecessors;
			for (ShallowEntity part : chain) {
				if ("else".equals(lowerSubtype(part))) {
					ends.addAll(buildSequence(part.getChildren(), falsePredecessors));
					// Cleared because the else takes the false branch, which must not be added as
					// an end.
					falsePredecessors = Collections.emptyList();
					break;
				}
				// Must be a branch node: assume reads its condition, which only branch nodes get.
				ControlFlowNode condition = createNode(part, part.ownStartTokens(), false, true);
				connect(falsePredecessors, condition);
				ends.addAll(buildSequence(part.getChildren(), assume(condition, true)));
				falsePredecessors = assume(condition, false);
			}
			ends.addAll(falsePredecessors);
			return ends;
		}

		/**
		 * Returns the start of the branch of the condition node on which the condition holds (or
		 * fails): an assume node that sets the variables compared with null in the condition's
		 * parentheses to null or not null as the branch tells (the comparisons joined by "&amp;&amp;"
		 * on the branch where it holds, by "||" where it fails), else the condition node.
		 */
		private List<ControlFlowNode> assume(ControlFlowNode condition, boolean holds) {
			ControlFlowNode assume = new ControlFlowNode(Collections.emptyList(), true, true);
			List<IToken> tokens = condition.getTokens();
			int depth = 0;
			// Stops two tokens early so tokens i + 1 and i + 2 always exist.
			for (int i = 0; i + 2 < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				// The depth includes the current token, so depth 1 is inside the condition's outer
				// parentheses; comparisons in nested parentheses are ignored.
				depth += type == ETokenType.LPAREN ? 1 : type == ETokenType.RPAREN ? -1 : 0;
				// For "(a != null || b != null)" nothing is known where it holds, and for "&&"
				// nothing where it fails, so the branch starts at the condition node.
				if (depth == 1 && (holds ? UNKNOWN_WHERE_HOLDS : UNKNOWN_WHERE_FAILS).contains(type)) {
					return Collections.singletonList(condition);
				}
				ETokenType operator = tokens.get(i + 1).getType();
				// Covers both "x == null" and "null == x".
				String variable = tokens.get(type == ETokenType.NULL_LITERAL ? i + 2 : i).getText();
				if (depth == 1 && (operator == ETokenType.EQEQ || operator == ETokenType.NOTEQ)
						&& (type == ETokenType.NULL_LITERAL || tokens.get(i + 2).getType() == ETokenType.NULL_LITERAL)
						&& condition.getCondition().getNullCheckedVariables().contains(variable)) {
					// "x == null" holding or "x != null" failing gives NULL; the other two cases
					// give VALUE.
					boolean isNull = (operator == ETokenType.EQEQ) == holds;
					assume.getReadWriteInfo().addAssignment(new VariableWrite(variable,
							isNull ? EVariableWriteType.NULL : EVariableWriteType.VALUE, null, null, false));
				}
			}
			// Without assumptions the unattached assume node is dropped.
			if (assume.getReadWriteInfo().getAssignments().isEmpty()) {
				return Collections.singletonList(condition);
			}
			// The assume node is not in createdNodes, so it does not affect locals and globals.
			condition.addSuccessor(assume);
			return Collections.singletonList(assume);
		}

		/** Builds a while, for or foreach loop. */
		private List<ControlFlowNode> buildLoop(ShallowEntity loop, List<ControlFlowNode> predecessors) {
			// The head is both loop condition and continue target; all body ends return to it.
			ControlFlowNode head = createNode(loop, loop.ownStartTokens(),
					DECLARING_HEADER_SUBTYPES.contains(lowerSubtype(loop)), true);
			connect(predecessors, head);
			JumpFrame frame = new JumpFrame(head);
			// The frame lives only while the body is built, so a break after the loop belongs to
			// the enclosing frame.
			jumpFrames.push(frame);
			List<ControlFlowNode> bodyEnds = buildSequence(loop.getChildren(), Collections.singletonList(head));
			jumpFrames.pop();
			for (ControlFlowNode end : bodyEnds) {
				end.addSuccessor(head);
				end.setContinuesWithLoopReturnEdge(true);
			}
			// The loop is left from the head (condition fails) or through a break; loops get no
			// assume nodes.
			List<ControlFlowNode> ends = new ArrayList<>();
			ends.add(head);
			ends.addAll(frame.breaks);
			return ends;
		}

		/** Builds a do-while loop: body, then the condition, which returns to the body. */
		private List<ControlFlowNode> buildDoWhile(ShallowEntity loop, List<ControlFlowNode> predecessors) {
			ControlFlowNode start = createNode(loop, loop.ownStartTokens(), false, false);
			connect(predecessors, start);
			// Built from the end tokens ("while (...);"); continue goes here.
			ControlFlowNode condition = createNode(loop, loop.ownEndTokens(), false, true);
			JumpFrame frame = new JumpFrame(condition);
			jumpFrames.push(frame);
			List<ControlFlowNode> bodyEnds = buildSequence(loop.getChildren(), Collections.singletonList(start));
			jumpFrames.pop();
			connect(bodyEnds, condition);
			// The return edge runs from the condition back to the start, not from the body ends.
			condition.addSuccessor(start);
			condition.setContinuesWithLoopReturnEdge(true);
			List<ControlFlowNode> ends = new ArrayList<>();
			ends.add(condition);
			ends.addAll(frame.breaks);
			return ends;
		}

		/** Builds a switch: each case label starts a segment, falling through to the next one. */
		private List<ControlFlowNode> buildSwitch(ShallowEntity switchStatement, List<ControlFlowNode> predecessors) {
			ControlFlowNode head = createNode(switchStatement, switchStatement.ownStartTokens(), false, true);
			connect(predecessors, head);
			// No continue target, so continue inside a switch reaches the enclosing loop.
			JumpFrame frame = new JumpFrame(null);
			jumpFrames.push(frame);
			// Starts empty: statements before the first label are unreachable.
			List<ControlFlowNode> current = Collections.emptyList();
			boolean hasDefault = false;
			List<ShallowEntity> segment = new ArrayList<>();
			for (ShallowEntity child : switchStatement.getChildren()) {
				if (child.getType() == EShallowEntityType.META
						&& ("case".equals(child.getSubtype()) || "default".equals(child.getSubtype()))) {
					// The previous segment is built first so its end falls through into this
					// label. For "case 1: a(); case 2: b(); break;" b's node follows both a's node
					// and the head.
					current = buildSequence(segment, current);
					segment.clear();
					// A new list, as current may be an unmodifiable result of buildSequence.
					List<ControlFlowNode> segmentPredecessors = new ArrayList<>(current);
					segmentPredecessors.add(head);
					current = segmentPredecessors;
					hasDefault |= "default".equals(child.getSubtype());
				} else {
					segment.add(child);
				}
			}
			current = buildSequence(segment, current);
			jumpFrames.pop();
			List<ControlFlowNode> ends = new ArrayList<>(current);
			ends.addAll(frame.breaks);
			// Without a default no label may match, so the switch is also left from the head.
			if (!hasDefault) {
				ends.add(head);
			}
			return ends;
		}

		/**
		 * Builds a try with its catch and finally parts. A catch part may follow the start of the
		 * try or its end; the finally part follows all other parts.
		 */
		private List<ControlFlowNode> buildTry(List<ShallowEntity> chain, List<ControlFlowNode> predecessors) {
			ShallowEntity tryStatement = chain.get(0);
			// Built as a declaration, so variables declared in the try header become definitions.
			ControlFlowNode start = createNode(tryStatement, tryStatement.ownStartTokens(), true, false);
			connect(predecessors, start);
			List<ControlFlowNode> tryEnds = buildSequence(tryStatement.getChildren(), Collections.singletonList(start));
			List<ControlFlowNode> ends = new ArrayList<>(tryEnds);
			ShallowEntity finallyPart = null;
			for (ShallowEntity part : chain.subList(1, chain.size())) {
				if ("finally".equals(lowerSubtype(part))) {
					finallyPart = part;
					continue;
				}
				ControlFlowNode catchNode = createNode(part, part.ownStartTokens(), true, false);
				// A catch follows the try's start and the ends of its body, not each statement
				// inside it.
				connect(Collections.singletonList(start), catchNode);
				connect(tryEnds, catchNode);
				ends.addAll(buildSequence(part.getChildren(), Collections.singletonList(catchNode)));
			}
			if (finallyPart != null) {
				// The finally body follows every try and catch end; if all of them return or throw
				// it has no predecessors.
				return buildSequence(finallyPart.getChildren(), ends);
			}
			return ends;
		}

		/** Creates a node for the tokens with their read and written variables and the lambdas of the entity. */
		private ControlFlowNode createNode(ShallowEntity entity, List<IToken> tokens, boolean isDeclaration,
				boolean isBranch) {
			ControlFlowNode node = new ControlFlowNode(tokens, false, false);
			// The node's info starts empty, so the analyzed data is copied into it.
			VariableReadWriteInfo analyzed = defUse.analyze(tokens, isDeclaration);
			VariableReadWriteInfo info = node.getReadWriteInfo();
			analyzed.getReads().forEach(info::addRead);
			analyzed.getDereferences().forEach(info::addDereference);
			analyzed.getDefinitions().forEach(info::addDefinition);
			analyzed.getAssignments().forEach(info::addAssignment);
			if (isBranch) {
				// Only branch nodes get a condition; assume depends on it.
				node.setCondition(defUse.analyzeCondition(tokens));
			}
			List<ControlFlowGraph> lambdas = new ArrayList<>();
			// Only lambdas that are direct children of the entity get graphs, each with its own
			// builder, named after the start line, e.g. "Foo.run$lambda42".
			for (ShallowEntity child : entity.getChildren()) {
				if (child.getType() == EShallowEntityType.METHOD && "lambda".equals(child.getSubtype())) {
					lambdas.add(buildGraph(Collections.singletonList(child), child,
							executableName + "$lambda" + child.getStartLine(), defUse));
				}
			}
			node.addLambdas(lambdas);
			// Recorded for the locals and globals computed in buildGraph.
			createdNodes.add(node);
			return node;
		}

		/** Returns the tokens of the statement without those of nested entities (e.g. lambdas). */
		private static List<IToken> ownTokens(ShallowEntity statement) {
			if (!statement.hasChildren()) {
				// With children, only the token parts around them are joined, so a lambda body's
				// tokens stay out of the statement node.
				return statement.includedTokens();
			}
			List<IToken> tokens = new ArrayList<>();
			for (List<IToken> part : statement.ownTokens()) {
				tokens.addAll(part);
			}
			return tokens;
		}

		/** Returns whether the statement continues an if (else if, else). */
		private static boolean isElsePart(ShallowEntity statement) {
			String subtype = lowerSubtype(statement);
			return statement.getType() == EShallowEntityType.STATEMENT
					&& ("else if".equals(subtype) || "else".equals(subtype));
		}

		/** Returns whether the statement continues a try (catch, finally). */
		private static boolean isTryPart(ShallowEntity statement) {
			String subtype = lowerSubtype(statement);
			return statement.getType() == EShallowEntityType.STATEMENT
					&& ("catch".equals(subtype) || "finally".equals(subtype));
		}
	}

	/** Returns the subtype of the entity in lower case ("" if none). */
	private static String lowerSubtype(ShallowEntity entity) {
		if (entity.getSubtype() == null) {
			return "";
		}
		// Locale.ENGLISH keeps case folding independent of the default locale.
		return entity.getSubtype().toLowerCase(Locale.ENGLISH);
	}

	/** Returns whether the subtype is that of a statement with condition. */
	protected static boolean isConditionalSubtype(String subtype) {
		// Expects a lower-case subtype, as lowerSubtype gives.
		return CONDITIONAL_SUBTYPES.contains(subtype);
	}
}
