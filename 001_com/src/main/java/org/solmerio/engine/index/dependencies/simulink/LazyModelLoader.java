package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Loads Simulink models from the {@link BinaryElementIndex} when they are first requested. The raw content of several
 * models can be read at once beforehand.
 */
public class LazyModelLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index with the raw content of the models. */
	private final BinaryElementIndex binaryElementIndex;

	/** The raw content of preloaded models by uniform path (null if missing). */
	private final Map<String, byte[]> contentByPath = new HashMap<>();

	/** The built models by uniform path (empty if the model could not be built). */
	private final Map<String, Optional<SimulinkModel>> modelsByPath = new HashMap<>();

	/** Constructor. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		this.binaryElementIndex = binaryElementIndex;
	}

	/** Reads the raw content of the models with the given uniform paths. */
	public void preloadModels(List<String> uniformPaths) throws StorageException {
		// One content per path in the same order is expected; a null content is stored and later
		// counts as missing without another lookup.
		List<byte[]> contents = binaryElementIndex.getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); ++i) {
			contentByPath.put(uniformPaths.get(i), contents.get(i));
		}
	}

	/** Returns the model with the given uniform path, or empty if it is missing or cannot be built. */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		// A null entry means no attempt yet; an empty Optional is cached too, so missing or broken
		// models are never rebuilt.
		Optional<SimulinkModel> model = modelsByPath.get(uniformPath);
		if (model == null) {
			model = buildModel(uniformPath);
			modelsByPath.put(uniformPath, model);
			// The raw content is dropped once the model is built so the bytes are not held beside
			// it.
			contentByPath.remove(uniformPath);
		}
		return model;
	}

	private Optional<SimulinkModel> buildModel(String uniformPath) throws StorageException {
		byte[] content;
		// containsKey rather than get, so a preloaded null is kept instead of reading the index
		// again.
		if (contentByPath.containsKey(uniformPath)) {
			content = contentByPath.get(uniformPath);
		} else {
			content = binaryElementIndex.getValue(uniformPath);
		}
		if (content == null) {
			LOGGER.warn("No content found for Simulink model " + uniformPath);
			return Optional.empty();
		}
		String fileName = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		// The builder is closed by try-with-resources also when building fails.
		try (SimulinkModelBuilder builder = new SimulinkModelBuilder(new ByteArrayInputStream(content),
				new Log4JILoggerAdapter(LOGGER), fileName, uniformPath)) {
			return Optional.of(builder.buildModel());
		} catch (SimulinkModelBuildingException | IOException e) {
			LOGGER.warn("Could not load Simulink model " + uniformPath + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}
}
