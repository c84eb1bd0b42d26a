package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import eu.cqse.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Melnevo index that maps ABAP method keys to sets of method locations.
 */
@Index(name = AbapScovMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapScovMethodMappingIndex extends StringIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "abap-method-mappings";

	/** Prefix that a combined value set starts with. */
	private static final String MULTI_VALUE_MARKER = "##";

	/** {@inheritDoc} */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the mappings with the given new mappings, possibly overriding old ones.
	 * <p>
	 * Does not remove old mappings - i.e. old keys still referring to their locations. This must be done using
	 * {@link #removeMappingsByObjectName(String)}, using the ABAP object name. It can be fetched from the parsed ABAP
	 * path using {@link ParsedAbapElementPath#getElementName()} and {@link ElementName#getObjectName()}.
	 *
	 * @param mappings
	 *            the mappings to add to the index
	 */
	public void putMappings(SetMap<ScovIdFeature, MethodLocation> mappings) throws StorageException {
		// One value is written per feature; a single location is stored bare, and several are
		// packed behind the marker.
		PairList<String, String> keyValues = new PairList<>();

		for (ScovIdFeature feature : mappings.getKeys()) {
			Set<MethodLocation> values = mappings.getCollection(feature);

			String value;
			if (values.size() == 1) {
				value = CollectionUtils.getAny(values).toIndexKey();
			} else {
				value = pack(values);
			}

			keyValues.add(feature.toString(), value);
		}

		setValues(keyValues);
	}

	/**
	 * @return One set of locations per given feature; an empty set for those keys that don't have associated mappings
	 *         in this index.
	 */
	public List<Set<MethodLocation>> getMappings(List<String> features) throws StorageException {
		List<Set<MethodLocation>> sets = new ArrayList<>();

		for (String value : getValues(features)) {
			if (value == null) {
				sets.add(CollectionUtils.emptySet());
			} else if (value.startsWith(MULTI_VALUE_MARKER)) {
				sets.add(unpack(value));
			} else {
				sets.add(Collections.singleton(MethodLocation.fromIndexKey(value)));
			}
		}

		return sets;
	}

	/**
	 * Removes all keys referring to the given ABAP object name, including the filename part of the {@link ScovIdFeature}
	 * .
	 */
	public void removeMappingsByObjectName(String objectName) throws StorageException {
		// Feature keys begin with the upper-cased object name followed by '#', so this prefix
		// covers every method of the object.
		String prefix = objectName.toUpperCase() + '#';
		store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	/**
	 * Stores multiple method locations as a single index value, separated by {@link #MULTI_VALUE_MARKER}.
	 *
	 * This is the inverse of {@link #unpack(String)}.
	 */
	private static String pack(Set<MethodLocation> locations) {
		// The keys are sorted so equal sets always pack into the same string, for example keys b
		// and a give "##a##b".
		return locations.stream() //
				.map(MethodLocation::toIndexKey) //
				.sorted() //
				.collect(Collectors.joining(MULTI_VALUE_MARKER, MULTI_VALUE_MARKER, ""));
	}

	/**
	 * Reverses value packing by splitting the string at {@link #MULTI_VALUE_MARKER} and then parsing each part.
	 *
	 * This is the inverse of {@link #pack(Set)}.
	 */
	private static Set<MethodLocation> unpack(String packedValue) {
		// After the leading marker is stripped, "##a##b" splits into a and b.
		String[] unpackedValues = StringUtils.stripPrefix(packedValue, MULTI_VALUE_MARKER).split(MULTI_VALUE_MARKER);
		return Stream.of(unpackedValues).map(MethodLocation::fromIndexKey).collect(Collectors.toSet());
	}
}
