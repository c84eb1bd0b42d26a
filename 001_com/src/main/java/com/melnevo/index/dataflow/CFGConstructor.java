package com.melnevo.index.dataflow;

import eu.cqse.check.framework.preprocessor.IPreprocessor;
import eu.cqse.check.framework.preprocessor.PreprocessorFactory;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility for constructing control flow graphs (CFGs) for functions defined in the top-level source elements in an
 * {@link TokenElementInfo} list. Within a single element, file scoped variables defined by earlier functions are
 * visible in the CFGs of later functions.
 */
public class CFGConstructor {

	/** Preprocessor Conditions prefixes for which functions will be ignored */
	private static final String[] PREPROCESSOR_CONDITION_PREFIXES = { "#if", "#else", "#endif" };
	/**
	 * The token transformations in this configuration are used only on the own-preprocessing path.
	 */
	private final DataflowConfigurationParameters configuration;

	private static final Logger LOGGER = LogManager.getLogger();

	public CFGConstructor(DataflowConfigurationParameters configuration) {
		this.configuration = configuration;
	}

	/**
	 * Computes control flow graphs for all top-level functions in the given list of elements.
	 * 
	 * @return map from element uniform paths to results
	 */
	public Map<String, CfgConstructorResult> compute(List<TokenElementInfo> elements) throws SolmeRioException {
		Map<String, CfgConstructorResult> result = new HashMap<>();
		for (TokenElementInfo element : elements) {
			// Elements with unsupported languages are stored with a null value, so callers must
			// handle null results.
			result.put(element.getUniformPath(), analyzeElement(element));
		}

		return result;
	}

	private CfgConstructorResult analyzeElement(TokenElementInfo element) throws SolmeRioException {
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())
				|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			// Without both a shallow parser and a data flow heuristic, no graphs can be built for
			// this language.
			return null;
		}

		List<ShallowEntity> entities;
		// C#, ABAP and Java are parsed again from raw tokens here; all other languages use the
		// element's stored entities.
		if (EnumSet.of(ELanguage.CS, ELanguage.ABAP, ELanguage.JAVA).contains(element.getLanguage())) {
			entities = parseWithOwnPreprocessing(element);
		} else {
			entities = element.getShallowEntitiesWithPreprocessorTokens();
		}
		List<ControlFlowGraph> graphs = getControlFlowGraphs(element.getLanguage(), element.getUniformPath(),
				entities);

		return new CfgConstructorResult(entities, graphs);
	}

	private List<ShallowEntity> parseWithOwnPreprocessing(TokenElementInfo element) throws SolmeRioException {
		List<IToken> tokens = element.getTokens();
		List<IToken> filteredTokens = new ArrayList<>();
		for (IToken token : tokens) {
			// Drops every preprocessor directive except #if, #else and #endif; those are kept so
			// that functions containing them can be found and skipped later.
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE && !isPreprocessorConditionToken(token)) {
				continue;
			}
			filteredTokens.add(token);
		}

		List<TokenStreamTransformationPattern> tokenTransformations = CollectionUtils.filter(
				configuration.getTokenTransformations(), transformation -> transformation.getLanguage() == element.getLanguage());
		// Only the transformations for this element's language are applied, and they run before
		// the local preprocessor.
		filteredTokens = TokenStreamTransformationPattern.applyPatterns(filteredTokens, tokenTransformations);

		try {
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(element.getLanguage());
			if (preprocessor.isPresent()) {
				filteredTokens = preprocessor.get().preprocess(element.getUniformPath(), filteredTokens);
			}
			return ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(filteredTokens);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Shallow parsing element " + element.getUniformPath() + " failed", e);
		}
	}

	/**
	 * Creates control flow graphs for all functions within the entities of the same file. Graphs for initializer code
	 * of this file are placed first in the resulting list, followed by the individual graphs for top level functions
	 * within the entities.
	 */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities) throws SolmeRioException {
		IDataFlowHeuristic heuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(language);
		Set<VariableWrite> fileScopeVariables = new HashSet<>();

		// Functions with preprocessor conditions or incomplete parses are removed before any graph
		// is built.
		PairList<String, List<ShallowEntity>> executables = filterValidExecutables(
				heuristic.extractExecutables(uniformPath, entities), uniformPath);
		// Here, we record the successfully created CFGs for the functions in this
		// element.
		List<ControlFlowGraph> graphs = new ArrayList<>();

		// The order matters: file-scope variables defined by earlier functions are passed on to
		// later ones, so reordering executables changes the results.
		for (int i = 0; i < executables.size(); i++) {
			String executableName = executables.getFirst(i);
			List<ShallowEntity> executableEntities = executables.getSecond(i);
			createGraph(language, uniformPath, entities, heuristic, fileScopeVariables, executableEntities,
					executableName).ifPresent(cfg -> {
						// Only graphs that were built successfully add file-scope variables; a
						// failed function adds none.
						fileScopeVariables.addAll(cfg.getDefinedGlobalVariables());
						insertCfgIntoGraphs(graphs, cfg);
					});

		}
		return graphs;
	}

	private static PairList<String, List<ShallowEntity>> filterValidExecutables(
			PairList<String, List<ShallowEntity>> executables, String uniformPath) {
		PairList<String, List<ShallowEntity>> result = new PairList<>();
		for (int i = 0; i < executables.size(); i++) {
			String executableName = executables.getFirst(i);
			List<ShallowEntity> executableEntities = executables.getSecond(i);
			if (containsPreprocessorConditions(executableEntities)) {
				LOGGER.info("Ignoring method " + executableName + " in file " + uniformPath
						+ " because it contains preprocessor conditions");
				continue;
			}
			if (containsIncompleteEntities(executableEntities)) {
				LOGGER.warn("Ignoring method " + executableName + " in file " + uniformPath
						+ " because it could not be parsed correctly.");
				continue;
			}
			result.add(executableName, executableEntities);
		}
		return result;
	}

	/**
	 * Ordinary exceptions and assertion errors are logged and give an empty result; stack
	 * overflows and out-of-memory errors are wrapped and rethrown, which aborts the job.
	 */
	private static Optional<ControlFlowGraph> createGraph(ELanguage language, String uniformPath,
			List<ShallowEntity> entities, IDataFlowHeuristic heuristic, Set<VariableWrite> fileScopeVariables,
			List<ShallowEntity> executableEntities, String executableName) throws Error {
		String messagePrefix = "Error while processing " + executableName + " in " + uniformPath + ": ";
		try {
			DataFlowContext context = createDataFlowContext(uniformPath, entities, language, fileScopeVariables);
			return Optional.of(heuristic.createControlFlow(executableEntities, executableName, context));
		} catch (Exception e) {
			LOGGER.error(messagePrefix + "An error occurred while trying to construct a CFG for function '"
					+ executableName + "' in element " + uniformPath + ". This function will be ignored."
					+ " Exception message: " + e.getMessage(), e);
		} catch (StackOverflowError | OutOfMemoryError e) {
			// Memory errors abort the job.
			throw new Error("Memory Error while computing CFG for function '" + executableName + "' in element "
					+ uniformPath, e);
		} catch (AssertionError e) {
			// Assertion errors are logged and the function is ignored.
			LOGGER.error(messagePrefix + "Assertion error while computing CFG for function '" + executableName
					+ "' in element " + uniformPath + "", e);
		}
		return Optional.empty();
	}

	private static void insertCfgIntoGraphs(List<ControlFlowGraph> graphs, ControlFlowGraph cfg) {
		if (cfg.isInitializerCode()) {
			// initializer code must be first in list
			graphs.add(0, cfg);
		} else {
			graphs.add(cfg);
		}
	}

	private static DataFlowContext createDataFlowContext(String uniformPath, List<ShallowEntity> entities,
			ELanguage language, Set<VariableWrite> fileScopeVariables) throws SolmeRioException {
		// A new context is made for each function and filled with the file-scope variables
		// collected so far.
		DataFlowContext context = new DataFlowContext(uniformPath, language, entities);
		for (VariableWrite variable : fileScopeVariables) {
			context.getDefUseHeuristic().addToFileScope(variable.getChangedVariable());
		}
		return context;
	}

	/**
	 * Checks whether a function contains an incomplete ShallowEntity (e.g. namespace or class), which were not parsed
	 * properly and hence might lead to incorrect CFGs as declaration contexts are not properly parsed.
	 */
	private static boolean containsIncompleteEntities(List<ShallowEntity> entities) {
		return ShallowEntityTraversalUtils.findIncompleteEntity(entities) != null;
	}

	/**
	 * Checks whether a function contains preprocessor conditions. Here, we can't do anything other than ignore them.
	 */
	private static boolean containsPreprocessorConditions(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			for (IToken token : entity.includedTokens()) {
				if (isPreprocessorConditionToken(token)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPreprocessorConditionToken(IToken token) {
		// Matches by text prefix, so directives such as #ifdef and #elif also count, since they
		// start with #if or #else.
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& StringUtils.startsWithOneOf(token.getText(), PREPROCESSOR_CONDITION_PREFIXES);
	}

}
