package com.melnevo.index.simulink.content;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.dependencies.simulink.SimulinkParsingAndDependencyUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Synchronizes Simulink models and data dictionaries from the binary element index to the basic token element index
 * and the Simulink indices.
 */
@ASolmeRioProcessor(description = "Synchronizes Matlab Simulink files from the binary element index to the source code index "
		+ "and performs basic content preprocessing.")

public class SimulinkFileSynchronizer extends SolmeRioProcessorBase {

	/** The binary element index. */
	private BinaryElementIndex binaryElementIndex;

	/** The delta information for the underlying binary element index. */
	private KeyDelta binaryElementDelta;

	/** The main value index to be synchronized with its additional info indices. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The output index.")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** The index to store extended resource type. */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Extended resource type.")
	public ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/** The index to store the meta information about Simulink models. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "rw-index", description = "Simulink model info.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/** The index to store the Simulink data dictionary references. */
	@ASolmeRioFieldParameter(parameter = "simulink-data-dict", attribute = "rw-index", description = "Simulink data dictionary.")
	public SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** A parameter for the {@link BinaryElementIndex} and the associated delta info. */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The input data.")
	public void setBinaryElementData(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") BinaryElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		binaryElementIndex = index;
		binaryElementDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Models are processed before data dictionaries. Both steps write into the basic token
		// element index.
		processSimulinkModels();
		processSimulinkDataDictionaries();
		return null;
	}

	/**
	 * Processes Simulink models.
	 * <ul>
	 * <li>Removes placeholder token data from index if models were removed.</li>
	 * <li>Parses changed models for further model analysis.</li>
	 * <li>Adds placeholder token data to index.</li>
	 * <li>Adds parsed models to model indices.</li>
	 * </ul>
	 */
	private void processSimulinkModels() throws SolmeRioException {
		List<String> deletedSimulinkFiles = filterSimulinkModels(binaryElementDelta.getDeletedKeysAsStrings());

		if (!deletedSimulinkFiles.isEmpty()) {
			// A deleted model is removed from the token, resource type and model info indexes
			// together.
			basicTokenElementIndex.removeValues(deletedSimulinkFiles);

			extendedResourceTypeIndex.removeEntries(deletedSimulinkFiles);

			modelInfoIndex.removeByUniformPaths(deletedSimulinkFiles);
		}

		List<String> changedSimulinkFiles = filterSimulinkModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());

		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
		// All changed models are preloaded before the loop fetches each one by path.
		modelLoader.preloadModels(changedSimulinkFiles);

		PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
		for (int i = 0; i < changedSimulinkFiles.size(); i++) {
			String uniformPath = changedSimulinkFiles.get(i);
			// The random id makes each placeholder text unique, so the stored value differs on
			// every sync even for an unchanged model.
			elementValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK, "Model placeholder. Id: "
							+ UUID.randomUUID(), Collections.emptyList(), Collections.emptyList()));

			// A model that cannot be loaded is passed on as null.
			modelInfoIndex.addOrUpdateModel(uniformPath, modelLoader.getModelByUniformPath(uniformPath).orElse(null));
		}

		// The token and resource type indexes are written only when at least one model changed.
		if (!elementValues.isEmpty()) {
			basicTokenElementIndex.setValues(elementValues);

			extendedResourceTypeIndex.addResourceType(elementValues.extractFirstList(),
					EExtendedResourceType.SIMULINK_MODEL);
		}
	}

	/**
	 * Processes Simulink data dictionaries. Deleted data dictionaries are removed from the underlying
	 * {@link SimulinkDataDictionaryIndex}. Additionally, existing and affected data dictionaries are added
	 * (new or updated) to the index.
	 */
	private void processSimulinkDataDictionaries() throws SolmeRioException {
		List<String> deletedDictionaries = filterSimulinkDataDictionaries(binaryElementDelta.getDeletedKeysAsStrings());
		if (!deletedDictionaries.isEmpty()) {
			dataDictionaryIndex.deleteDataDictionaryFiles(deletedDictionaries);
			basicTokenElementIndex.removeValues(deletedDictionaries);
		}

		List<String> changedDictionaries = filterSimulinkDataDictionaries(
				binaryElementDelta.getAddedOrChangedKeysAsStrings());
		// Values are matched to paths by position, and a value may be null.
		List<byte[]> binaryContent = binaryElementIndex.getValues(changedDictionaries);

		PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
		for (int i = 0; i < changedDictionaries.size(); i++) {
			String uniformPath = changedDictionaries.get(i);
			byte[] dataDictionaryContent = binaryContent.get(i);
			// A dictionary that is missing or cannot be parsed is passed on as null.
			dataDictionaryIndex.addOrUpdateDataDictionaryFile(uniformPath,
					parseDataDictionary(uniformPath, dataDictionaryContent, getLogger()).orElse(null));

			elementValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK, "Data dictionary placeholder. Id: "
							+ (dataDictionaryContent == null ? UUID.randomUUID()
									: Digester.createMD5Digest(dataDictionaryContent)), Collections.emptyList(),
							Collections.emptyList()));
		}

		if (!elementValues.isEmpty()) {
			basicTokenElementIndex.setValues(elementValues);
		}
	}

	/**
	 * Parses the Simulink data dictionary from the content and returns a {@link PairList} of names to bus elements. If
	 * the content is missing or an error occurs during parsing, an empty Optional is returned instead.
	 */
	private static Optional<PairList<String, List<SimulinkBusElement>>> parseDataDictionary(String uniformPath, byte[] bytes, ILogger logger) {
		// Missing content is treated like a parse failure, but no warning is logged.
		if (bytes == null) {
			return Optional.empty();
		}

		try {
			return Optional.of(SimulinkParsingAndDependencyUtils.parseDataDictionaryFromData(uniformPath, bytes));
		} catch (IOException | SimulinkModelBuildingException e) {
			// A parse failure is logged and the run continues with the next dictionary.
			logger.warn("Encountered unparsable Simulink data dictionary: " + uniformPath + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Returns a list of all simulink models within <code>allChangedFiles</code>. */
	public static List<String> filterSimulinkModels(List<String> allChangedFiles) {
		return CollectionUtils.filter(allChangedFiles, SimulinkFileSynchronizer::isSimulinkPath);
	}

	/** Returns a list of all data dictionaries within <code>allChangedFiles</code>. */
	private static List<String> filterSimulinkDataDictionaries(List<String> allChangedFiles) {
		return CollectionUtils.filter(allChangedFiles, SimulinkFileSynchronizer::isSimulinkDataDictionary);
	}

	/** Returns true if the provided path is a Simulink model, else false. */
	public static boolean isSimulinkPath(String relativePath) {
		// The check is on the path suffix only. Data dictionaries (".sldd") are handled separately
		// and are not treated as models.
		return StringUtils.endsWithOneOf(relativePath, new String[] { ".mdl", ".slx" });
	}

	/** Returns true if the provided path is a Simulink data dictionary, else false. */
	private static boolean isSimulinkDataDictionary(String relativePath) {
		return StringUtils.endsWithOneOf(relativePath, new String[] { ".sldd" });
	}
}
