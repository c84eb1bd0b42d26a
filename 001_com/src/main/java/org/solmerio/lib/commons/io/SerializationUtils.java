package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Static helpers for Java serialization.
 */
public final class SerializationUtils {

	private SerializationUtils() {
		// static helpers only
	}

	/** Serializes the object with Java serialization. */
	public static byte[] serializeToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing before toByteArray flushes everything the object stream buffered.
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Deserializes an object serialized with Java serialization, using the given class loader. */
	public static Serializable deserializeFromByteArray(byte[] bytes, ClassLoader classLoader)
			throws IOException, ClassNotFoundException {
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass description)
					throws IOException, ClassNotFoundException {
				// Classes are looked up in the given loader rather than the default one, and false
				// defers their static initialization.
				return Class.forName(description.getName(), false, classLoader);
			}
		}) {
			return (Serializable) input.readObject();
		}
	}

	/**
	 * Returns a deep copy of the object made by serializing and deserializing it.
	 *
	 * @throws UncheckedIOException
	 *             if the object graph holds a non-serializable object
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T cloneBySerialization(T object) {
		ClassLoader classLoader = object.getClass().getClassLoader();
		// Classes of the bootstrap loader, such as String, report null; the system loader is used
		// for them instead.
		if (classLoader == null) {
			classLoader = ClassLoader.getSystemClassLoader();
		}
		try {
			// The round trip also copies every object reachable from this one, not just its
			// fields.
			return (T) deserializeFromByteArray(serializeToByteArray(object), classLoader);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not clone " + object.getClass().getName(), e);
		} catch (ClassNotFoundException e) {
			// The classes just serialized must be loadable, so this points to a class loader
			// mismatch, not bad input.
			throw new IllegalStateException("Class of the clone not found though the original exists.", e);
		}
	}
}
