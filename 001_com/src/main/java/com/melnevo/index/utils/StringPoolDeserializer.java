package com.melnevo.index.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic class for deserializing a custom binary format which includes a String Pool.
 *
 * String Pools enable you to write an array/list exactly once and then only have to store its
 * index to reduce memory footprint on disk
 *
 * This class should be implemented in concrete classes with a reference upstream implementation
 * in the {@link StringPoolSerializer}.
 *
 */
public abstract class StringPoolDeserializer {

	/** List of all objects in the pool */
	private final List<String> stringPool = new ArrayList<>();

	/**
	 * Deserializes the given byte array as a serialized String Pool.
	 * Also deserializes data that comes after the String Pool
	 *
	 * @param serialized
	 *            The byte array to deserialize.
	 */
	public void deserialize(byte[] serialized) {
		// The pool must be read first, because readString in deserializeData resolves indices
		// against it.
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(serialized))) {
			deserializeStringPool(din);
			deserializeData(din);
		} catch (IOException e) {
			// should not happen, because working in memory
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/**
	 * Deserializes the string pool from the given input stream.
	 */
	private void deserializeStringPool(DataInputStream din) throws IOException {
		// Format: a count, then that many modified-UTF-8 strings, mirroring the serializer.
		int stringPoolSize = din.readInt();

		for (int i = 0; i < stringPoolSize; i++) {
			// Appends to the existing pool, so reusing one instance for a second deserialize
			// shifts all indices.
			stringPool.add(din.readUTF());
		}
	}

	/**
	 * Deserializes data from the given input stream.
	 * Must be implemented by sub-classes
	 */
	protected abstract void deserializeData(DataInputStream din) throws IOException;

	/**
	 * Will be called from implementing classes to deserialize a string if it was added to the string pool.
	 */
	protected String readString(DataInputStream din) throws IOException {
		int stringIndex = din.readInt();
		// -1 stands for null. Any other index beyond the pool throws IndexOutOfBoundsException.
		if (stringIndex == StringPoolSerializer.NULL_MARKER) {
			return null;
		}
		return stringPool.get(stringIndex);
	}

}
