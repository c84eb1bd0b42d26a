package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;

import eu.cqse.check.framework.scanner.IToken;

/** Determines the variables the code of a node reads and writes. */
public interface IDefUseHeuristic {

	/** Makes the variable known as declared at file scope (visible in all executables of the file). */
	void addToFileScope(String variable);

	/** Returns the variables declared at file scope. */
	Set<String> getFileScopeVariables();

	/** Returns the variables the parameter list of an executable declares, in order. */
	List<String> getParameterNames(List<IToken> headerTokens);

	/** Analyzes the tokens of a node; declarations are recognized in declaration statements only. */
	VariableReadWriteInfo analyze(List<IToken> tokens, boolean isDeclaration);

	/** Returns the condition of branch tokens (e.g. of an if), with the variables compared with null. */
	Condition analyzeCondition(List<IToken> tokens);
}
