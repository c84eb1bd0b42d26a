package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index for results of {@link IGlobalExtractionPhase}s by phase class name.
 * The index is compressed and branched.
 *
 * The key is the concatenation of the fully qualified class name of the
 * {@link IGlobalExtractionPhase} and the uniform file path.
 */
@Index(name = CheckPhaseResultIndex.NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "check-phase-results";

	/** Sole constructor. */
	public CheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes the result of the phase with the given class for the files with
	 * the given uniform path from the index.
	 */
	public void remove(List<String> uniformPaths,
			List<Class<? extends IGlobalExtractionPhase<?, ?>>> phases) throws StorageException {
		// Builds one key for every combination of phase and path, so phases × paths keys are
		// removed.
		List<String> keys = new ArrayList<>();
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : phases) {
			String phaseName = phase.getName();
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(phaseName, uniformPath));
			}
		}
		store.removeWithStrings(keys);
	}

	/**
	 * Store the values extracted by a {@link IGlobalExtractionPhase}.
	 *
	 * @param extractedValues
	 *            Nested map with first key being the class of the extraction
	 *            phase, second key being the uniform path of the element, and
	 *            the value the list of extracted values.
	 */
	public void storeValues(
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> entry : extractedValues
				.entrySet()) {
			String phaseName = entry.getKey().getName();
			for (Pair<String, List<? extends IExtractedValue<?>>> pathAndValues : entry.getValue()) {
				String uniformPath = pathAndValues.getFirst();
				List<? extends IExtractedValue<?>> values = pathAndValues.getSecond();
				// Values are serialized per file; storing a list replaces all earlier results of
				// that phase for the file.
				keysValues.add(makeKey(phaseName, uniformPath),
						serializeValueList(values, IExtractedValue::getValue, IExtractedValue::getAdditionalInformation));
			}
		}
		store.putWithStrings(keysValues);
	}

	/** Returns the raw values for the given phase and list of uniform paths. */
	public List<RawExtractedValue<?>> getRawValues(String phase, List<String> paths)
			throws StorageException {
		// The store returns values in the order of the keys, so index i matches paths.get(i).
		List<byte[]> values = store.getWithStrings(CollectionUtils.map(paths, x -> makeKey(phase, x)));
		List<RawExtractedValue<?>> result = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			// A path without a stored result adds nothing, so the result list can be shorter than
			// the path list.
			if (values.get(i) != null) {
				result.addAll(deserializeValueList(values.get(i), path));
			}
		}
		return result;
	}

	/** Returns the keys of all stored extraction results. */
	public List<String> getAllKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue, String firstString,
			D additionalInformation) {
		return new RawExtractedValue<>(pathOrValue, firstString, additionalInformation);
	}

	public <D extends Serializable> List<IExtractedValue<D>> getValuesCached(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String uniformPath) throws StorageException {
		return super.getValuesCachedInternal(phaseClass, uniformPath);
	}

}
