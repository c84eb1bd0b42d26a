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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The {@link InvertedCheckPhaseResultIndex} maps a value from some global phase (hash sum excluding modifiers, etc.) to
 * all occurrences of this value within one revision. The inverted version makes this easily possible. The
 * {@link InvertedCheckPhaseResultIndex} is needed for queries in check phases (e.g. find all OCCURRENCES of a value
 * globaly)
 */
@Index(name = InvertedCheckPhaseResultIndex.NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class InvertedCheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** Index name constant. */
	public static final String NAME = "inv-check-phase-results";

	/**
	 * Constructor for {@link InvertedCheckPhaseResultIndex}
	 * 
	 * @param store
	 *            data store to work with
	 */
	public InvertedCheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Get all values with an identifier from a specific index field. Uses caching if contained in the cache.
	 * 
	 * @param phaseClass
	 *            class of global phase to get results for
	 * @param keyValue
	 *            value to find keys for
	 * @param <D>
	 *            type of additional information
	 * @return list of all values with an identifier that belong to given key value
	 */
	public <D extends Serializable> List<IExtractedValue<D>> getValuesCached(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String keyValue) throws StorageException {
		return getValuesCachedInternal(phaseClass, keyValue);
	}

	/**
	 * Returns all keys stored for the given phase, using the cache.
	 */
	public List<String> getAllKeysCached(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		return getKeysCachedInternal(phaseClass);
	}

	/**
	 * Returns the raw values stored for each of the given plain values of the phase. Plain values without stored
	 * entries yield an empty list.
	 */
	public List<List<RawExtractedValue<?>>> getRawValues(String phase, List<String> plainValues)
			throws StorageException {
		// One batched lookup for all keys; the result is read by position below, so entry i must
		// belong to plainValues.get(i).
		List<byte[]> values = store
				.getWithStrings(CollectionUtils.map(plainValues, plain -> makeKey(phase, plain)));
		List<List<RawExtractedValue<?>>> result = new ArrayList<>();

		for (int i = 0; i < plainValues.size(); ++i) {
			String plainValue = plainValues.get(i);
			// A null entry means nothing was stored for that plain value, so it gets an empty list
			// and the result stays the same length and order as plainValues.
			if (values.get(i) == null) {
				result.add(new ArrayList<>());
			} else {
				result.add(deserializeValueList(values.get(i), plainValue));
			}
		}

		return result;
	}

	/**
	 * @see CheckPhaseResultIndexBase#createRawExtractedValue(String, String, Serializable)
	 */
	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString,
			D additionalInformation) {
		// The two strings are passed in swapped order: in this inverted index the key is the value
		// and the stored string is the uniform path, as written by insertRawValues.
		return new RawExtractedValue<D>(firstString, pathOrValue, additionalInformation);
	}

	/**
	 * Inserts the raw values declared by the map which represents the <i>fully inverted</i> index. For each plain value
	 * key of the map the raw values are stored. This operation exists to be type independent of the serializable
	 * generic type.
	 * 
	 * @param phase
	 *            phase to add values to.
	 * @param rawValuesListByPlainValue
	 *            map that maps a plain value of the extracted phase to a list of raw values that occurred in the
	 *            uniform paths of those values
	 * @throws StorageException
	 *             in case of IO/Store error
	 */
	public void insertRawValues(String phase,
			Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue) throws StorageException {
		// One store entry per plain value, holding all of its raw values, written in a single
		// batch put; an empty map writes nothing new.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<RawExtractedValue<?>>> entry : rawValuesListByPlainValue.entrySet()) {
			// Only the uniform path and additional information are serialized; the plain value
			// itself lives in the key.
			keysValues.add(makeKey(phase, entry.getKey()), serializeValueList(entry.getValue(),
					RawExtractedValue::getUniformPath, RawExtractedValue::getAdditionalInformation));
		}

		store.putWithStrings(keysValues);
	}
}
