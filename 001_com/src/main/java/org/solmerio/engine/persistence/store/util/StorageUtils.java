package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for working with stores: (de)serialization of values, listing, copying and
 * export/import of whole stores.
 * <p>
 * The export format is a sequence of entries, each written as the key length (int), the key, the
 * value length (int) and the value, terminated by a key length of -1.
 */
public class StorageUtils {

	/** Key length that ends an exported store. */
	private static final int END_OF_STORE_MARKER = -1;

	/** Tags used by {@link #writeCompactObject(Object, DataOutputStream)}. */
	private static final byte COMPACT_NULL = 0;
	/**
	 * The tag values are part of the written format, so changing one makes data written earlier
	 * unreadable.
	 */
	private static final byte COMPACT_STRING = 1;
	private static final byte COMPACT_INTEGER = 2;
	private static final byte COMPACT_LONG = 3;
	private static final byte COMPACT_DOUBLE = 4;
	private static final byte COMPACT_BOOLEAN = 5;
	private static final byte COMPACT_SERIALIZED = 6;

	/** Serializes the given object with Java serialization. Null is serialized as well. */
	public static byte[] serialize(Object object) throws StorageException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			// Read only after the object stream is closed, because closing flushes its buffered
			// data into the byte array.
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new StorageException("Could not serialize object of " + classNameOf(object) + ": " + e.getMessage(),
					e);
		}
	}

	/** Deserializes a value created by {@link #serialize(Object)}. Null gives null. */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] data) throws StorageException {
		// A null array gives null, just as a serialized null does, so the two cases cannot be told
		// apart.
		if (data == null) {
			return null;
		}
		// This stream tries the context class loader first, so classes that only that loader can
		// see are found too.
		try (ObjectInputStream in = new ClassLoaderAwareObjectInputStream(new ByteArrayInputStream(data))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not deserialize value: " + e.getMessage(), e);
		}
	}

	/** Deserializes all values; null values stay null, so the result has the positions of the input. */
	public static <T> List<T> deserializeValues(List<byte[]> values) throws StorageException {
		// Sized to the input; the result has exactly one entry per input value, nulls included.
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a serialized list of strings. Null gives null. */
	public static ArrayList<String> deserializeStringList(byte[] data) throws StorageException {
		Object value = deserialize(data);
		if (value == null) {
			return null;
		}
		// Any collection is accepted, not only lists; the result follows its iteration order.
		if (!(value instanceof Collection)) {
			throw new StorageException("Expected a list of strings but found " + classNameOf(value));
		}
		ArrayList<String> result = new ArrayList<>();
		for (Object element : (Collection<?>) value) {
			// A null element is added as null. A non-string element fails here with a
			// ClassCastException rather than a StorageException.
			result.add((String) element);
		}
		return result;
	}

	/** Returns all keys of the store. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		// The empty prefix matches every key.
		return listKeysStartingWith(new byte[0], store);
	}

	/** Returns all keys of the store starting with the given prefix, ordered. */
	public static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(prefix, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns all keys of the store starting with the given string prefix (UTF-8), ordered. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		// The prefix is encoded as UTF-8 so that it matches keys that were written as UTF-8
		// strings.
		return listKeysStartingWith(prefix.getBytes(StandardCharsets.UTF_8), store);
	}

	/** Returns all keys of the store decoded as UTF-8 strings. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<String> result = new ArrayList<>();
		for (byte[] key : listKeys(store)) {
			result.add(new String(key, StandardCharsets.UTF_8));
		}
		return result;
	}

	/** Returns all entries of the store with the keys decoded as UTF-8 strings. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		PairList<String, byte[]> result = new PairList<>();
		store.scan(new byte[0], (key, value) -> {
			// The list is only changed under its own lock, so concurrent callback calls keep it
			// consistent.
			synchronized (result) {
				result.add(new String(key, StandardCharsets.UTF_8), value);
			}
		});
		return result;
	}

	/** Returns the number of keys in the store. */
	public static int keyCount(IStore store) throws StorageException {
		// This lists every key just to count them, so time and memory grow with the store size.
		return listKeys(store).size();
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		// The empty prefix removes every entry.
		store.removeByPrefix(new byte[0]);
	}

	/** Copies all entries of the source store into the target store (existing entries stay). */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				target.put(key, value);
			}
		};
		source.scan(new byte[0], callback);
		// Must follow the scan, because failures of put inside the callback come out only through
		// this call.
		callback.throwCaughtException();
	}

	/**
	 * Passes the keys of the store in chunks of the given size (in key order) to the processor.
	 * The keys are listed before the first chunk is processed, so the processor may change the
	 * store.
	 */
	public static void batchProcessKeys(IStore store, int chunkSize, IKeyBatchProcessor processor)
			throws StorageException {
		List<byte[]> keys = listKeys(store);
		// chunkSize must be positive, since zero never advances start. For example, 5 keys with
		// chunkSize 2 give chunks of 2, 2 and 1 keys.
		for (int start = 0; start < keys.size(); start += chunkSize) {
			// The chunk is copied so that the processor gets a list that is not a view backed by
			// the full key list.
			processor.process(new ArrayList<>(keys.subList(start, Math.min(keys.size(), start + chunkSize))));
		}
	}

	/** Writes all entries of the store to the stream in the export format. */
	public static void exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
				try {
					writeArray(key, out);
					writeArray(value, out);
				} catch (IOException e) {
					throw new StorageException("Could not export store: " + e.getMessage(), e);
				}
			}
		};
		store.scan(new byte[0], callback);
		callback.throwCaughtException();
		// The marker is written only after the scan and the rethrow succeeded. A failed export
		// therefore has no marker, and importStore rejects it.
		out.writeInt(END_OF_STORE_MARKER);
	}

	/**
	 * Reads entries in the export format from the stream into the store until the end marker. The
	 * stream is not read beyond the end marker.
	 */
	public static void importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		PairList<byte[], byte[]> batch = new PairList<>();
		long batchBytes = 0;
		while (true) {
			int keyLength;
			try {
				// Only an end of stream at an entry boundary becomes a StorageException; one
				// inside an entry stays an EOFException from readFully.
				keyLength = in.readInt();
			} catch (EOFException e) {
				throw new StorageException("Store data ended without end marker.", e);
			}
			// The loop stops here without reading further, so the stream is left just behind the
			// marker.
			if (keyLength == END_OF_STORE_MARKER) {
				break;
			}
			byte[] key = readArray(keyLength, in);
			byte[] value = readArray(in.readInt(), in);
			batch.add(key, value);
			// A long counter, so that summing many entry lengths cannot overflow before the check.
			batchBytes += key.length + value.length;
			// The batch is flushed once it holds more than 16 * 1024 * 1024 = 16,777,216 bytes of
			// keys and values, which bounds memory use.
			if (batchBytes > 16 * 1024 * 1024) {
				store.put(batch);
				batch = new PairList<>();
				batchBytes = 0;
			}
		}
		// This may pass an empty batch, for an empty store or right after a flush.
		store.put(batch);
	}

	/**
	 * Writes an object in a compact form: common value types get a short tag, other objects are
	 * written with Java serialization.
	 */
	public static void writeCompactObject(Object object, DataOutputStream out) throws IOException {
		if (object == null) {
			out.writeByte(COMPACT_NULL);
		} else if (object instanceof String) {
			out.writeByte(COMPACT_STRING);
			// The bytes are prefixed with their length; unlike writeUTF, this is not limited to
			// 65535 encoded bytes.
			writeArray(((String) object).getBytes(StandardCharsets.UTF_8), out);
		} else if (object instanceof Integer) {
			out.writeByte(COMPACT_INTEGER);
			// Only Integer gets this tag; other number types such as Short fall through to Java
			// serialization.
			out.writeInt((Integer) object);
		} else if (object instanceof Long) {
			out.writeByte(COMPACT_LONG);
			out.writeLong((Long) object);
		} else if (object instanceof Double) {
			out.writeByte(COMPACT_DOUBLE);
			out.writeDouble((Double) object);
		} else if (object instanceof Boolean) {
			out.writeByte(COMPACT_BOOLEAN);
			out.writeBoolean((Boolean) object);
		} else if (object instanceof Serializable) {
			out.writeByte(COMPACT_SERIALIZED);
			// The object is serialized into its own buffer so that it can be written with a length
			// prefix and read back with readArray.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream objectOut = new ObjectOutputStream(bytes)) {
				objectOut.writeObject(object);
			}
			writeArray(bytes.toByteArray(), out);
		} else {
			throw new IOException("Object of " + object.getClass().getName() + " is not serializable.");
		}
	}

	/** Reads an object written by {@link #writeCompactObject(Object, DataOutputStream)}. */
	public static Object readCompactObject(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case COMPACT_NULL:
			return null;
		case COMPACT_STRING:
			return new String(readArray(in.readInt(), in), StandardCharsets.UTF_8);
		case COMPACT_INTEGER:
			// The value is autoboxed, so a round trip returns the same wrapper type that was
			// written.
			return in.readInt();
		case COMPACT_LONG:
			return in.readLong();
		case COMPACT_DOUBLE:
			return in.readDouble();
		case COMPACT_BOOLEAN:
			return in.readBoolean();
		case COMPACT_SERIALIZED:
			byte[] data = readArray(in.readInt(), in);
			try (ObjectInputStream objectIn = new ClassLoaderAwareObjectInputStream(new ByteArrayInputStream(data))) {
				return objectIn.readObject();
			} catch (ClassNotFoundException e) {
				// Wrapped because this method declares only IOException.
				throw new IOException("Unknown class in compact object: " + e.getMessage(), e);
			}
		default:
			throw new IOException("Unknown compact object tag: " + tag);
		}
	}

	private static void writeArray(byte[] array, DataOutputStream out) throws IOException {
		// The format is a 4-byte big-endian length followed by the bytes, so a 3-byte array takes
		// 7 bytes.
		out.writeInt(array.length);
		out.write(array);
	}

	private static byte[] readArray(int length, DataInputStream in) throws IOException {
		// A negative length is rejected before any allocation.
		if (length < 0) {
			throw new IOException("Invalid array length in store data: " + length);
		}
		byte[] array = new byte[length];
		// Throws EOFException if the stream ends before length bytes were read.
		in.readFully(array);
		return array;
	}

	private static String classNameOf(Object object) {
		if (object == null) {
			return "null";
		}
		return object.getClass().getName();
	}

	/** Processes a chunk of keys; see {@link #batchProcessKeys(IStore, int, IKeyBatchProcessor)}. */
	@FunctionalInterface
	public interface IKeyBatchProcessor {

		/** Processes the given keys. */
		void process(List<byte[]> keys) throws StorageException;
	}

	/**
	 * Object stream that resolves classes with the context class loader first, so classes of
	 * plug-ins that are not visible to this class can be read.
	 */
	private static class ClassLoaderAwareObjectInputStream extends ObjectInputStream {

		private ClassLoaderAwareObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			// The context class loader may be null; in that case only the default resolution is
			// used.
			if (contextClassLoader != null) {
				try {
					// Passing false means the resolved class is not initialized, so its static
					// initializers do not run during reading.
					return Class.forName(description.getName(), false, contextClassLoader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution below
				}
			}
			return super.resolveClass(description);
		}
	}

}
