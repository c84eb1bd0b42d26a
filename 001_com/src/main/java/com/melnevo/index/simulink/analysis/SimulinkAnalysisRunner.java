package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Calculates Simulink metrics and findings. */
@ASolmeRioProcessor(description = "Calculates Simulink metrics and findings.")
public class SimulinkAnalysisRunner extends ContentIndexInputProcessorBase {

	/** The key for the internal findings partition */
	private static final String FINDINGS_PARTITION = "simulink-checks";

	/**
	 * List of metric analyses. The key is the internal name (as specified in the
	 * annotation), the value is the instance to calculate the metric.
	 */
	private final PairList<String, SimulinkMetricAnalysisBase> metrics = new PairList<>();

	/**
	 * List of the value types. One element per metric, the order is identical to
	 * {@link #metrics}.
	 */
	private final List<EMetricValueType> valueTypes = new ArrayList<>();

	/**
	 * List of finding analyses. The key is the name (as specified in the annotation),
	 * the value is the instance to calculate the finding.
	 */
	private final PairList<String, SimulinkFindingAnalysisBase> findings = new PairList<>();

	/** The metrics index */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index")
	public MetricsIndex metricsIndex;

	/** Reference to the findings index */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index")
	public FindingsIndex findingsIndex;

	/** Reference to the findings schema index */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema index")
	public FindingsSchemaIndex schemaIndex;

	/** Content */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index", description = "The binary content index.")
	public BinaryElementIndex binaryContentIndex;

	/** The metric thresholds **/
	public HashMap<String, NumericThresholds> metricThresholds;

	/** Add metric thresholds used to emit findings */
	@ASolmeRioParameter(name = "metricThresholds", description = "Serialized HashMap of metric thresholds.")
	public void setMetricThresholds(@ASolmeRioAttribute(name = "serializedThresholds", description = "Map of analysisClass-simpleNames to NumericThresholds to be used in the analyses") String thresholds)
			throws SolmeRioException {
		try {
			// The decoded bytes must be a serialized HashMap keyed by analysis class simple name;
			// the cast is unchecked, so wrong value types only fail later on use. Invalid Base64
			// throws IllegalArgumentException, which is not wrapped here.
			metricThresholds = (HashMap<String, NumericThresholds>) StorageUtils
					.deserialize(Base64.getDecoder().decode(thresholds));
		} catch (StorageException e) {
			// Storage failures surface as SolmeRioException so a bad profile aborts configuration
			// instead of running without thresholds.
			throw new SolmeRioException("Exception while deserializing metric thresholds from analysis profile", e);
		}
	}

	/** Add a metric to be calculated, specified as fully qualified class name */
	@ASolmeRioParameter(name = "metric", description = "Adds a metric to be calculated")
	public void addMetric(@ASolmeRioAttribute(name = "class", description = "The class name of the check.") String className,
						  @ASolmeRioAttribute(name = "valueType", description = "The metric value type.") EMetricValueType valueType)
			throws SolmeRioException {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends SimulinkMetricAnalysisBase> clazz = (Class<? extends SimulinkMetricAnalysisBase>) loadClass(
					className);
			// The annotation's internal name, not the class name, becomes the metric key in the
			// index, so two classes sharing an internal name produce two entries under one key.
			this.metrics.add(SimulinkAnalysisConfigurationBase.getMetricAnalysisAnnotation(clazz).internalName(),
					clazz.newInstance());
			// Added only after the metric succeeded, keeping valueTypes index-aligned with
			// metrics; a failure above leaves both lists unchanged.
			this.valueTypes.add(valueType);
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new SolmeRioException("Failed to configure analysis runner with metric " + className, e);
		}
	}

	/** Load class from the thread context classloader */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		// The context class loader lets analysis classes be found that the loader of this class
		// cannot see.
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}

	/** Add a finding to be checked, specified as fully qualified class name */
	@ASolmeRioParameter(name = "finding", description = "Adds a finding to be analyzed")
	public void addFinding(@ASolmeRioAttribute(name = "class", description = "The class name of the finding.") String className)
			throws SolmeRioException {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends SimulinkFindingAnalysisBase> clazz = (Class<? extends SimulinkFindingAnalysisBase>) loadClass(
					className);
			// Findings are keyed by the annotation name; the same name is also used as the finding
			// group in the base class.
			this.findings.add(SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(clazz).name(),
					clazz.newInstance());
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new SolmeRioException("Failed to configure analysis runner with finding " + className, e);
		}
	}

    /***
     * Subclasses can use this method to perform additional configurations on finding analysis instances.
     * This default implementation does nothing.
     * @param analysisInstance is the instance configured by the analysis runner
     * @return a finding analysis ready to be executed. It may be identically to the given instance, but may be configured more
     *      	   thoroughly depending on the needs of the analysis.
     */
    protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance) throws SolmeRioException {
        return analysisInstance;
    }

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
        // configure findings before usage
        for (int i = 0; i < findings.size(); i++) {
            // The returned instance replaces the stored one, so an override may return a new or
            // wrapped instance.
            findings.setSecond(i, configureSimulinkFindingAnalysis(findings.getSecond(i)));
        }

		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			// Deleted files drop their values for every configured metric and their findings in
			// this runner's partition before the new results are written.
			metricsIndex.removeEntries(deletedKeys, metrics.extractFirstList());
			findingsIndex.removeFindings(getFindingsPartition(), deletedKeys);
		}

		// Holds one list per metric, in the same order as metrics, so index i always refers to the
		// same metric throughout.
		List<PairList<String, Serializable>> allMetricValues = prepareMetricValuesContainer();
		PairList<String, ArrayList<IndexFinding>> allFindings = new PairList<>();

        // all non-supported paths get the default value of each metric's value type
		addEmptyValuesForNonSimulinkPaths(CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				path -> !SimulinkFileSynchronizer.isSimulinkPath(path)), allMetricValues);

		// Only Simulink models are loaded; every other added or changed path already received
		// default values above.
		List<String> uniformPaths = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());

		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		// Preloading the whole batch up front lets the per-path lookups below come from the loader
		// instead of reading content one by one.
		modelLoader.preloadModels(uniformPaths);

        // calculate metrics and findings for all simulink paths
		for (int i = 0; i < uniformPaths.size(); i++) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPaths.get(i));
			// A model that cannot be loaded gets neither metric values nor findings, and any
			// stored results for it are not touched here.
			if (model.isPresent()) {
				calculateMetrics(uniformPaths.get(i), model.get(), allMetricValues);
				calculateFindings(uniformPaths.get(i), model.get(), allFindings);
			}
		}

		// Findings are written before metrics; both use the lists filled in the loop, so a path
		// appears in allFindings only if its model loaded.
		findingsIndex.setFindings(getFindingsPartition(), allFindings, schemaIndex.getFindingsSchema());
		metricsIndex.setValues(allMetricValues, metrics.extractFirstList());
		return null;
	}

	/** Add the default value for all given paths, that do not represent a simulink model. */
	private void addEmptyValuesForNonSimulinkPaths(List<String> paths,
			List<PairList<String, Serializable>> allMetricValues) {
		for (String path : paths) {
			for (int i = 0; i < this.metrics.size(); i++) {
				// Position i of valueTypes matches metric i, so each metric gets the default of
				// its own declared value type.
				allMetricValues.get(i).add(path, (Serializable) valueTypes.get(i).getDefaultValue());
			}
		}
	}

	/** @return the internal findings partition */
    protected String getFindingsPartition() {
		return FINDINGS_PARTITION;
	}

	/**
	 * Create list of {@link PairList}s, one per metric, to collect metric values.
	 */
	private List<PairList<String, Serializable>> prepareMetricValuesContainer() {
		List<PairList<String, Serializable>> allMetricValues = new ArrayList<>();
		for (int i = 0; i < this.metrics.size(); i++) {
			allMetricValues.add(new PairList<String, Serializable>());
		}
		return allMetricValues;
	}

	/**
	 * Calculate all metrics for a given model and add them to the corresponding
	 * {@link PairList} in allMetricValues.
	 */
	private void calculateMetrics(String uniformPath, SimulinkModel model,
			List<PairList<String, Serializable>> allMetricValues) {
		for (int i = 0; i < this.metrics.size(); i++) {
			// A null return is stored as is; the metric's value type default is used only for
			// non-Simulink paths.
			Serializable value = this.metrics.getSecond(i).calculateMetricValue(model);
			allMetricValues.get(i).add(uniformPath, value);
		}
	}

	/**
	 * Calculate all finding for a given model and add them to allFindings.
	 */
	private void calculateFindings(String uniformPath, SimulinkModel model,
			PairList<String, ArrayList<IndexFinding>> allFindings) {
		ArrayList<IndexFinding> findingsFound = new ArrayList<>();

		for (int i = 0; i < this.findings.size(); i++) {
			SimulinkFindingAnalysisBase analyzer = this.findings.getSecond(i);

			// Threshold analyses are reconfigured for every model because the same instance is
			// shared across all paths in the batch.
			if (analyzer instanceof ThresholdFindingAnalysisBase) {
				String analyzerSimpleName = analyzer.getClass().getSimpleName();
				// metricThresholds must have been set before processing when any threshold
				// analysis is configured, otherwise this throws NullPointerException.
				if (!metricThresholds.containsKey(analyzerSimpleName)) {
					getLogger().warn("No metric thresholds given for " + analyzerSimpleName + ". Skipping this analysis.");
					continue;
				}
				((ThresholdFindingAnalysisBase) analyzer).setThresholds(metricThresholds.get(analyzerSimpleName));
			}

			// A failing analysis is logged and skipped so the remaining analyses and models still
			// run; findings it reported before failing are kept.
			try {
				analyzer.runAnalysis(uniformPath, model, (finding) -> findingsFound.add(finding));
			} catch (SolmeRioException e) {
				getLogger().error("Findings calculation for " + this.findings.getFirst(i) + " failed for model "
						+ uniformPath + ": " + e.getMessage(), e);
			}
		}
		// An empty list is still added so the path's previous findings are replaced by none.
		allFindings.add(uniformPath, findingsFound);
	}

}
