package com.melnevo.index.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Generic class for serializing a custom binary format which includes a String Pool.
 * String Pools enable you to write an array/list exactly once and then only have to store its
 * index to reduce memory footprint on disk
 * <p>
 * This class should be implemented in concrete classes with a reference upstream implementation
 * in the {@link StringPoolDeserializer}.
 */
public abstract class StringPoolSerializer {

	/** Marks the null value in the string pool. */
	static final int NULL_MARKER = -1;

	/** List of all objects in the pool */
	private final List<String> stringPool = new ArrayList<>();

	/** Same information as in {@link #stringPool}, but only stored as a map so we can do quick lookups */
	private final Map<String, Integer> stringPoolIndex = new HashMap<>();

	/**
	 * Adds a string to the pool so that we only need to reference the id afterwards.
	 * Null values are ignored.
	 */
	public void addString(String string) {
		// Nothing is pooled for null; writeString encodes null with the marker instead.
		if (string == null) {
			return;
		}
		// Duplicates keep their first index, so each string is written only once and indices stay
		// stable.
		if (!stringPoolIndex.containsKey(string)) {
			stringPoolIndex.put(string, stringPool.size());
			stringPool.add(string);
		}
	}

	/**
	 * Serializes the entire string pool and other data.
	 *
	 * @return The serialized version of the entries.
	 */
	public byte[] serialize() {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// The pool precedes the data, so every addString call must happen before serialize.
			serializeStringPool(dos);
			serializeData(dos);

			// Pushes buffered bytes into the byte array before it is read.
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			// cannot happen because working in memory
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/**
	 * Serialized all the data in this pool
	 * Must be implemented by sub-classes
	 */
	protected abstract void serializeData(DataOutputStream dos) throws IOException;

	/**
	 * Will be called from implementing classes to write a string using the string pool.
	 */
	protected void writeString(String string, DataOutputStream dos) throws IOException {
		if (string == null) {
			dos.writeInt(NULL_MARKER);
			return;
		}
		Integer stringIndex = stringPoolIndex.get(string);
		// A string written without first being added would leave no index to resolve on read.
		CCSMAssert.isNotNull(stringIndex, "String must be inserted to the pool before-hand!");
		dos.writeInt(stringIndex);
	}

	/**
	 * Serializes the string pool.
	 */
	private void serializeStringPool(DataOutputStream dos) throws IOException {
		dos.writeInt(stringPool.size());

		for (String string : stringPool) {
			// writeUTF fails with UTFDataFormatException for strings over 65535 encoded bytes,
			// which surfaces here as an AssertionError.
			dos.writeUTF(string);
		}
	}
}
