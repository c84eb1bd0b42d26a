/*
 * Builds method taint graphs for the elements added or changed in a commit and stores them per
 * element path. process first removes the graphs and findings of deleted elements. It then
 * constructs control flow graphs for all updated elements in one batch and analyzes each element's
 * graphs one by one. Graphs that are too complex or whose analysis aborts produce findings, which
 * collect in the shared findings map and are written to their partition only after every element
 * is done. An element's stored graphs are replaced only when their dataflow differs from what is
 * already on disk, and the barrier index is updated with the commit timestamp on every run.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Processor that generates MethodTaintGraphs for all executables in an element
 */
@ASolmeRioProcessor(description = "Processor that generates MethodTaintGraphs for all executables in an element")
public class MethodTaintGraphGenerationAnalysisRunner extends ContentIndexInputProcessorBase {

	public static final String FINDINGS_PARTITION = "FailedMethodTaintGraphGenerationFindings";
	public static final String FINDINGS_GROUP = "Taint Graph Generation";
	/**
	 * Keyed by element uniform path. createFinding fills this map, and process writes the whole
	 * map into FINDINGS_PARTITION at the end.
	 */
	Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();

	/**
	 * Index marking the most recent modification of the method taint graphs
	 */
	@ASolmeRioFieldParameter(parameter = "method-taint-graph-barrier", attribute = "rw-index", description = "")
	public MethodTaintGraphBarrierIndex barrierIndex;

	/**
	 * Read in analyzeElement to compare against the newly built graphs, and written only when they
	 * differ.
	 */
	@ASolmeRioFieldParameter(parameter = "method-taint-graphs", attribute = "rw-index", description = "")
	public MethodTaintGraphIndex methodTaintGraphIndex;

	/**
	 * Findings index used to store taint graph generation failures
	 */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "")
	public FindingsIndex findingsIndex;

	/**
	 * Read-only; it supplies the schema that setFindings needs when the collected findings are
	 * written.
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "")
	public FindingsSchemaIndex findingsSchemaIndex;

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * Filled through addOption before processing and passed unchanged to every
	 * MethodTaintGraphGenerationAnalysis.
	 */
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	@ASolmeRioParameter(name = "taint-analysis-option", description = "A list of options for this step of the analysis.")
	public void addOption(
			@ASolmeRioAttribute(name = "values", description = "option value.") ETaintAnalysisOptions optionName) {
		// Because this is an EnumSet, adding the same option twice has no effect.
		options.add(optionName);
	}

	@Override
	public Void process() throws SolmeRioException {
		/* first remove the information of deleted elements */
		methodTaintGraphIndex.removeForUniformPaths(contentDelta.getDeletedKeysAsStrings());
		// Findings of deleted elements are removed here, before the new findings are written at
		// the end of process.
		findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getDeletedKeysAsStrings());

		CFGConstructor cfgConstructor = new CFGConstructor(new DataflowConfigurationParameters());
		List<TokenElementInfo> updatedValues = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		// Control flow graphs for all updated elements are built in one call; the result is looked
		// up by uniform path for each element.
		Map<String, CfgConstructorResult> cfgConstructorResults = cfgConstructor.compute(updatedValues);

		for (TokenElementInfo element : updatedValues) {
			// The lookup may yield null when no result exists for the path; analyzeElement treats
			// that as having no graphs.
			analyzeElement(element, cfgConstructorResults.get(element.getUniformPath()));
		}

		// Runs even when no element's graphs changed, so the barrier always carries this commit's
		// timestamp.
		barrierIndex.modifyIndex(commit);
		findingsIndex
				.setFindings(FINDINGS_PARTITION, new PairList<>(findings), findingsSchemaIndex.getFindingsSchema());
		return null;
	}

	/**
	 * Perform actual analysis on all executables within the given element.
	 */
	private void analyzeElement(TokenElementInfo element, CfgConstructorResult cfgConstructorResult) throws StorageException {
		// For unsupported languages the element is skipped, so its stored graphs and findings are
		// left untouched.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		// A static debug map in the analysis is reset for each element.
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("Creating TaintGraphs for element " + element.getUniformPath());
		}

		if (cfgConstructorResult != null && cfgConstructorResult.getGraphs() != null) {
			List<ControlFlowGraph> cfgs = cfgConstructorResult.getGraphs();

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("Got " + cfgs.size() + " CFGs for element " + element.getUniformPath());
			}

			// The offset transformer and line converter are built once per element and are only
			// used to locate findings.
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());

			// This cache is shared by every control flow graph of the element, because each
			// analysis receives it.
			Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache
					= new HashMap<>();

			List<MethodTaintGraph> createdGraphs = new ArrayList<>();
			for (ControlFlowGraph cfg : cfgs) {
				analyzeControlFlowGraph(element, cfg, cfgConstructorResult, offsetTransformer,
						rawLineOffsetConverter,
						cfgResultCache)
						.ifPresent(createdGraphs::add);

			}
			/* only store the new graphs if their dataflow differs from the previously stored ones */
			if (!allSameDataflow(
					methodTaintGraphIndex.getMethodTaintGraphs(element.getUniformPath()), createdGraphs)) {
				// A graph skipped as too complex or failed is absent from createdGraphs, so a
				// previously stored graph for that method makes the dataflow differ and triggers
				// this write.
				methodTaintGraphIndex.setMethodTaintGraphs(element.getUniformPath(), createdGraphs);
			}
		} else if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {

			getLogger().warn("Did not find any control flow graphs on element " + element.getUniformPath() +
					". Ignoring this element completely.");
		}
	}

	/**
	 * Checks if the given previous graphs and taintGraphs are the same if we compare dataflow.
	 */
	private static boolean allSameDataflow(Map<String, MethodTaintGraph> previouslyOnDiskTaintGraphs,
			List<MethodTaintGraph> taintGraphs) {

		// If 3 graphs are stored and 2 were created, the result is false and the stored set is
		// rewritten. If both sides are empty, the result is true and nothing is written.
		if (taintGraphs.size() != previouslyOnDiskTaintGraphs.size()) {
			return false;
		}
		for (MethodTaintGraph taintGraph : taintGraphs) {
			// Stored graphs are matched by method identifier, so a created graph with no stored
			// counterpart causes a rewrite.
			MethodTaintGraph other = previouslyOnDiskTaintGraphs.get(taintGraph.getMethodIdentifier());
			if (other == null || !other.containsSameDataflowAs(taintGraph)) {
				return false;
			}
		}
		return true;
	}

	private Optional<MethodTaintGraph> analyzeControlFlowGraph(TokenElementInfo element,
			ControlFlowGraph cfg, CfgConstructorResult cfgConstructorResult,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter,
			Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache) {

		String memoryErrorMessage =
				"Taint propagation analysis failed badly in element " + element.getUniformPath() + ", method "
						+ cfg.getMethodName();
		try {
			// The complexity filter runs before any analysis, so a graph that is too complex costs
			// only the statement scan and leaves a finding instead of a graph.
			Optional<String> message = CfgComplexityFilter.getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				getLogger()
						.warn("ignoring CFG for " + cfg.getMethodName() + " since it is too complex. " + message.get());
				createFinding(element, cfg, message.get(), offsetTransformer, rawLineOffsetConverter);
				return Optional.empty();
			}

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("Creating MethodTaintGraph for method " + cfg.getMethodName());
			}

			// A fresh analysis is created for each graph, but it receives all of the element's
			// graphs and the shared result cache.
			MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(
					commit.getTimestamp(), options, cfgConstructorResult.getGraphs(), cfgResultCache);
			analysis.analyze(element, cfg, null, getLogger(), cfgConstructorResult.getEntities());
			// An abort message produces a finding, yet whatever graph the analysis produced is
			// still returned.
			analysis.analysisAbortMessage.ifPresent(
					s -> createFinding(element, cfg, s, offsetTransformer, rawLineOffsetConverter));
			return analysis.getResultingTaintGraph();
		} catch (Exception e) {
			getLogger().error("Taint propagation analysis failed badly in element " + element.getUniformPath() +
					", method " + cfg.getMethodName(), e);
			return Optional.empty();
		} catch (OutOfMemoryError | StackOverflowError e) {
			// Memory and stack errors are logged and then rethrown, which ends the whole process
			// run instead of skipping just this graph.
			getLogger().error(memoryErrorMessage, e);
			throw e;
		}
	}

	private void createFinding(TokenElementInfo element, ControlFlowGraph cfg, String message, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		ElementLocation location;
		// When the root is synthetic or has no tokens, the finding falls back to a location
		// covering the whole element.
		if (cfg.getRoot().isSynthetic() || cfg.getRoot().getTokens().isEmpty()) {
			location = new ElementLocation(element.getUniformPath(), element.getUniformPath());
		} else {
			location = TaintAnalysisUtils.createLocationForTokens(cfg.getRoot().getTokens(), element, offsetTransformer,
					rawLineOffsetConverter);
		}
		IndexFinding finding = new IndexFinding(FINDINGS_GROUP, "Dataflow", message, location);
		// putIfAbsent creates the element's list on its first finding, so the get on the next line
		// never returns null.
		this.findings.putIfAbsent(element.getUniformPath(), new ArrayList<>());
		this.findings.get(element.getUniformPath()).add(finding);
	}
}
