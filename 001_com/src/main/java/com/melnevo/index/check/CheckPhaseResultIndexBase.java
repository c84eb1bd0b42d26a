package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The index is used to store the result of {@link IGlobalExtractionPhase}s globally. This can be feed to multiple
 * {@link IGlobalExtractionPhase}s or to other checks which are NOT instances of {@link IGlobalExtractionPhase}s.
 * <p>
 * The results are saved as values of a certain phase. These are identified by a key which consists of the fully
 * qualified name of the phase and the uniform path of the file they were extracted from.
 * <p>
 * Access to the values is not Thread safe and should in a phase always be done by a single Thread. Readers should use a
 * common method to access the data so overlaps are supported in caching.
 * <p>
 * The values are serialized as list of extracted values of the same phase and stored per uniform path.
 */
public abstract class CheckPhaseResultIndexBase extends IndexBase {

	/**
	 * Split between the phase name and the value of the key. The later itself might contain SolmeRio paths (without a #)
	 */
	private static final String KEY_SEPARATOR = "#";

	/**
	 * A cache of already created {@link IGlobalExtractionPhase}s.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, IGlobalExtractionPhase<?, ?>> phasesCache = new HashMap<>();

	/**
	 * Cache of already read {@link RawExtractedValue}s as long as they where not changed. This way you can pool the RW
	 * access to happen per phase class.
	 * <p>
	 * <li>Rows (first index): {@link IGlobalExtractionPhase}.
	 * <li>Columns (second index): Uniform Path or Extracted Value depending on what was supplied during caching (read).
	 * <li>Values: The list of RawExtractedValues read from the underlying {@link IStore}.
	 */
	private final TwoDimHashMap<Class<? extends IGlobalExtractionPhase<?, ?>>, String, List<RawExtractedValue<?>>> cachedValues = new TwoDimHashMap<>();

	/**
	 * Cache of all existing keys for a single phase. This can be used instead of a complete store scan.
	 * <p>
	 * <li>Rows (key): {@link IGlobalExtractionPhase}.
	 * <li>Values: The list of keys (excluding the prefix, just the suffixes) of the underlying {@link IStore} matching
	 * the phase.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, List<String>> cachedKeys = new HashMap<>();

	/**
	 * Constructor of the index
	 */
	protected CheckPhaseResultIndexBase(IStore store) {
		// The caches are plain maps without locking, so an instance must be used by one thread at
		// a time.
		super(store);
	}

	/**
	 * Create a key from a phase class and an System independent uniform path
	 */
	protected static String makeKey(String fullyQualifiedPhaseName, String uniformPathOrValue) {
		// Example: phase "a.b.P" and path "src/F.java" give "a.b.P#src/F.java".
		return fullyQualifiedPhaseName + KEY_SEPARATOR + uniformPathOrValue;
	}

	/**
	 * Split the keys into a mapping (ListMap) from fully qualified class names (for {@link IGlobalExtractionPhase}s)
	 * to uniform paths or values.
	 */
	public static ListMap<String, String> splitKeys(List<String> keys) {
		ListMap<String, String> phaseToUniformPaths = new ListMap<>();
		for (String key : keys) {
			// The limit of 2 splits only at the first separator, so a path containing '#' stays
			// whole: "a.b.P#x#y" gives "a.b.P" and "x#y". A key without '#' yields one part and
			// the read of index 1 throws.
			String[] phaseAndPath = key.split(KEY_SEPARATOR, 2);
			phaseToUniformPaths.add(phaseAndPath[0], phaseAndPath[1]);
		}
		return phaseToUniformPaths;
	}

	/**
	 * This method serializes the complete IExtractedValue except the phase (stored in the key) to a binary format.
	 *
	 * @param firstPartAccessor  Accessor for the first value (normally a uniform path or a IResource)
	 * @param secondPartAccessor Accessor for the second value (normally the value beloning to the uniform path)
	 */
	protected static <T> byte[] serializeValueList(List<T> values, Function<T, String> firstPartAccessor,
			Function<T, Serializable> secondPartAccessor) throws StorageException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos)) {

			// serialize all values
			dos.writeInt(values.size());
			for (T value : values) {
				String firstPart = firstPartAccessor.apply(value);
				CCSMAssert.isNotNull(firstPart, "Got null from assesor for value " + value);
				// writeUTF holds at most 65535 encoded bytes. A longer first part throws an
				// IOException, which surfaces as the AssertionError below.
				dos.writeUTF(firstPart);

				// write the length of the serialized second part to be able to load and deserialize them separately
				byte[] additionalInformation = StorageUtils.serialize(secondPartAccessor.apply(value));
				dos.writeInt(additionalInformation.length);
				dos.write(additionalInformation);
			}
			dos.flush();

			return baos.toByteArray();
		} catch (IOException ioException) {
			// This can not happen as we operate in memory!
			throw new AssertionError("Can not happen as we work in memory!", ioException);
		}
	}

	/**
	 * Deserializes a list of the binary format of the extracted values and adds them to the supplied uniform path.
	 */
	protected List<RawExtractedValue<?>> deserializeValueList(byte[] data, String pathOrValue) throws StorageException {
		List<RawExtractedValue<?>> result = new ArrayList<>();

		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			// Reads fields in the same order serializeValueList writes them. Any change to one
			// side must be mirrored on the other.
			int count = din.readInt();
			for (int i = 0; i < count; i++) {
				String value = din.readUTF();
				int additionalInformationLength = din.readInt();
				byte[] additionalInformation = new byte[additionalInformationLength];
				int actualInformationLength = din.read(additionalInformation);
				CCSMAssert.isTrue(actualInformationLength == additionalInformationLength,
						"Unable to deserialize the additional data in " + pathOrValue
								+ ", because the length differs ("
								+ additionalInformationLength + " vs. " + actualInformationLength + ").");
				// Every entry gets pathOrValue as its uniform path. Only the second and third
				// parts come from the stored bytes.
				result.add(createRawExtractedValue(pathOrValue, value, StorageUtils.deserialize(additionalInformation)));
			}
		} catch (IOException ioException) {
			// This can not happen as we operate in memory!
			throw new AssertionError("Can not happen as we work in memory!", ioException);
		}

		return result;
	}

	/**
	 * Creates the actual type to store in the index.
	 *
	 * @param uniformPath           The uniform path the raw extracted value belongs to
	 * @param value                 The extracted value belonging to the supplied uniform path
	 * @param additionalInformation The additional information, can be null
	 * @return A RawExtractedValue with the three supplied values
	 */
	protected abstract <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String uniformPath,
			String value, D additionalInformation);

	/**
	 * Instantiates the phase, caches and returns it
	 */
	private IGlobalExtractionPhase<?, ?> getPhaseFromClass(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		// Requires a public no-argument constructor. One instance per class is created and then
		// reused for all later lookups.
		if (!phasesCache.containsKey(phaseClass)) {
			try {
				phasesCache.put(phaseClass, phaseClass.getConstructor().newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new StorageException(
						"Error when creating phase class " + phaseClass + ": " + e.getMessage(), e);
			}
		}

		return phasesCache.get(phaseClass);
	}

	/**
	 * Get the values which should be stored inside the supplied uniform path beloning to the supplied phase class. You
	 * can cache the values using the phase class and the either the uniform path or the extracted value itself. Use the
	 * later if you ever need to extract values from projectFileKey or any none persistable objects like classes
	 * otherwise cache and the created objects will be matched by instance equality, resulting in always cache misses!
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IExtractedValue<D>, D extends Serializable> List<IExtractedValue<D>> getValuesCachedInternal(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass,
			String pathOrValue) throws StorageException {
		// Values are cached per phase class and path or value. A store miss is cached as an empty
		// list, so later lookups for the same pair skip the store.
		if (!cachedValues.containsKey(phaseClass, pathOrValue)) {
			byte[] data = store.getWithString(makeKey(phaseClass.getName(), pathOrValue));
			List<RawExtractedValue<?>> valueList = Collections.emptyList();
			if (data != null) {
				valueList = deserializeValueList(data, pathOrValue);
			}
			cachedValues.putValue(phaseClass, pathOrValue, valueList);
		}

		IGlobalExtractionPhase<T, D> phase = (IGlobalExtractionPhase<T, D>) getPhaseFromClass(phaseClass);
		// Only the raw values are cached. Each call builds fresh IExtractedValue objects through
		// the phase.
		return CollectionUtils
				.map(cachedValues.getValue(phaseClass, pathOrValue),
						rawValue -> phase.createValue(rawValue.getUniformPath(), rawValue.getValue(),
								(D) rawValue.getAdditionalInformation()));
	}

	/**
	 * Get all keys for a specified phase class.
	 */
	protected List<String> getKeysCachedInternal(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		if (cachedKeys.containsKey(phaseClass)) {
			return cachedKeys.get(phaseClass);
		}

		List<String> result = new ArrayList<>();
		String prefix = phaseClass.getName() + KEY_SEPARATOR;
		// The prefix includes the separator so that the keys of a phase whose name merely starts
		// with this one ("a.b.P2" vs "a.b.P") are not matched.
		store.scanKeys(prefix, (key, value) -> result.add(StringUtils
				.stripPrefix(StringUtils.bytesToString(key), prefix)));
		// The cached list is returned to every caller as the same mutable instance. After the
		// first scan, keys added to the store are not seen for this phase.
		cachedKeys.put(phaseClass, result);
		return result;
	}

	/**
	 * Persistable representation for {@link IExtractedValue}s.
	 */
	static class RawExtractedValue<D extends Serializable> implements Comparable<RawExtractedValue<?>> {

		/** The value of the {@link IExtractedValue#getUniformPath()} */
		private final String uniformPath;

		/** The value of the {@link IExtractedValue#getValue()} */
		private final String value;

		/** The value of the {@link IExtractedValue#getAdditionalInformation()} */
		private final D additionalInformation;

		/** Constructor */
		public RawExtractedValue(String uniformPath, String value, D additionalInformation) {
			this.uniformPath = uniformPath;
			this.value = value;
			this.additionalInformation = additionalInformation;
		}

		/** @return {@link #uniformPath} */
		public String getUniformPath() {
			return uniformPath;
		}

		/** @return {@link #value} */
		public String getValue() {
			return value;
		}

		/** @return {@link #additionalInformation} */
		public D getAdditionalInformation() {
			return additionalInformation;
		}

		@Override
		public int compareTo(RawExtractedValue<?> other) {
			// Ordering uses only path and value. Additional information does not take part, so
			// compareTo can return 0 for objects that equals rejects.
			int uniformPathResult = uniformPath.compareTo(other.uniformPath);
			if (uniformPathResult != 0) {
				return uniformPathResult;
			}

			return value.compareTo(other.value);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RawExtractedValue)) {
				return false;
			}
			RawExtractedValue<?> other = (RawExtractedValue<?>) obj;
			return Objects.equals(uniformPath, other.uniformPath) && Objects.equals(value, other.value)
					&& isAdditionalInformationEqual(other);
		}

		private boolean isAdditionalInformationEqual(RawExtractedValue<?> other) {
			try {
				// Comparing serialized bytes lets additional information whose type lacks a
				// content-based equals still compare by content. A serialization failure counts as
				// unequal.
				return Arrays.equals(SerializationUtils.serializeToByteArray(additionalInformation),
						SerializationUtils.serializeToByteArray(other.additionalInformation));
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, value, additionalInformation);
		}
	}

	/**
	 * This method gets all entries from the index.
	 * <p>
	 * This method is meant for debugging purposes and should not be used in production!
	 */
	public PairList<String, Object> debugGetEntries(String keyPrefix) throws StorageException {
		PairList<String, Object> result = new PairList<>();

		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String stringKey = StringUtils.bytesToString(key);

				// Callback invocations are serialized on the result list.
				synchronized (result) {
					// Splitting the single key leaves exactly one suffix, the path or value used
					// for deserialization.
					String path = splitKeys(Collections.singletonList(stringKey)).getValues().get(0);
					result.add(stringKey, deserializeValueList(value, path));
				}
			}

		};

		store.scan(keyPrefix, callbackWrapper);
		// Exceptions raised inside the callback are held by the wrapper and rethrown here, after
		// the scan completes.
		callbackWrapper.throwCaughtException();

		return result;
	}
}
