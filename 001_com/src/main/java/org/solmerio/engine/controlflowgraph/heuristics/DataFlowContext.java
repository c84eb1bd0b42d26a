package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** The context in which the control flow graph of an executable is built: its file and language. */
public class DataFlowContext {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The language of the file. */
	private final ELanguage language;

	/** The entities of the file. */
	private final List<ShallowEntity> entities;

	/** The def-use heuristic for the language. */
	private final IDefUseHeuristic defUseHeuristic;

	/** Constructor. */
	public DataFlowContext(String uniformPath, ELanguage language, List<ShallowEntity> entities)
			throws SolmeRioException {
		this.uniformPath = uniformPath;
		this.language = language;
		this.entities = entities;
		// Created once per context, so all executables of the file share one heuristic and its
		// file-scope variables. Throws for languages without a heuristic, so no context exists for
		// them.
		this.defUseHeuristic = DataFlowHeuristicFactory.createDefUseHeuristic(language);
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #language */
	public ELanguage getLanguage() {
		return language;
	}

	/** @see #entities */
	public List<ShallowEntity> getEntities() {
		// The list is stored and returned as given, not copied.
		return entities;
	}

	/** @see #defUseHeuristic */
	public IDefUseHeuristic getDefUseHeuristic() {
		return defUseHeuristic;
	}
}
