package org.solmerio.lib.commons.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;

/**
 * The entities of a Java serialization stream by handle, and the root entities (the top-level contents of
 * the stream). Entities refer to each other by handle, so they can be changed (e.g. classes renamed) and
 * written again with {@link SerializedEntitySerializer}.
 */
public class SerializedEntityPool {

	/** The first handle a stream assigns. */
	public static final int FIRST_HANDLE = 0x7e0000;

	/** The entities by handle, in order of creation. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/** The handles of the root entities. */
	private final List<Integer> rootHandles = new ArrayList<>();

	/** The next handle for entities of the stream. */
	private int nextHandle = FIRST_HANDLE;

	/** The next handle for block data, which the stream does not assign handles to. */
	private int nextBlockDataHandle = -1;

	/** Returns a new handle for a stream entity. */
	public int createHandle() {
		// Counts up from FIRST_HANDLE, the stream's base wire handle, so handles equal the numbers
		// TC_REFERENCE uses.
		return nextHandle++;
	}

	/** Returns a new handle for block data. */
	/* package */ int createBlockDataHandle() {
		// Counts down from -1, so block data never collides with stream handles.
		return nextBlockDataHandle--;
	}

	/** Adds the entity under its handle. */
	public void add(SerializedEntityBase entity) {
		entity.setPool(this);
		// An entity with an existing handle replaces the earlier one.
		entities.put(entity.getHandle(), entity);
	}

	/** Adds a root entity. */
	/* package */ void addRoot(int handle) {
		rootHandles.add(handle);
	}

	/** Returns the root entities (the top-level contents of the stream). */
	public List<SerializedEntityBase> getRootEntities() {
		// A snapshot: roots added later are not included.
		List<SerializedEntityBase> result = new ArrayList<>();
		for (int handle : rootHandles) {
			result.add(entities.get(handle));
		}
		return Collections.unmodifiableList(result);
	}

	/** Returns all entities. */
	public Collection<SerializedEntityBase> getEntities() {
		// A live read-only view: later additions show up.
		return Collections.unmodifiableCollection(entities.values());
	}

	/**
	 * Returns the entity with the handle.
	 *
	 * @throws IOException
	 *             if there is no such entity or it is not of the expected type
	 */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> type) throws IOException {
		// A handle of the wrong kind gives an IOException, not a ClassCastException.
		SerializedEntityBase entity = entities.get(handle);
		if (entity == null) {
			throw new IOException("No serialized entity with handle " + handle);
		}
		if (!type.isInstance(entity)) {
			throw new IOException("Entity " + handle + " is a " + entity.getClass().getSimpleName() + ", not a "
					+ type.getSimpleName());
		}
		return type.cast(entity);
	}

	/** Returns the entity with the handle, or null. */
	/* package */ SerializedEntityBase getEntityOrNull(int handle) {
		return entities.get(handle);
	}

	/** Returns the class descriptors. */
	public List<SerializedClass> getClasses() {
		List<SerializedClass> result = new ArrayList<>();
		// In creation order, so findClass returns the earliest descriptor with the name.
		for (SerializedEntityBase entity : entities.values()) {
			if (entity instanceof SerializedClass) {
				result.add((SerializedClass) entity);
			}
		}
		return result;
	}

	/** Returns the first class descriptor with the name, or null. */
	public SerializedClass findClass(String className) {
		for (SerializedClass serializedClass : getClasses()) {
			if (className.equals(serializedClass.getName())) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Renames the class: class descriptors of the class and of arrays of it, and the types of fields holding
	 * it.
	 */
	public void renameClass(String oldName, String newName) {
		// Field signatures use slashes, descriptor names dots: renaming a.B to c.D turns "[La/B;"
		// into "[Lc/D;" and "[[La.B;" into "[[Lc.D;".
		String oldSignature = "L" + oldName.replace('.', '/') + ";";
		String newSignature = "L" + newName.replace('.', '/') + ";";
		String oldArrayElement = "L" + oldName + ";";
		String newArrayElement = "L" + newName + ";";
		for (SerializedClass serializedClass : getClasses()) {
			String name = serializedClass.getName();
			if (oldName.equals(name)) {
				serializedClass.setName(newName);
			} else if (name != null && name.startsWith("[") && name.endsWith(oldArrayElement)
					&& name.replaceAll("^\\[+", "").equals(oldArrayElement)) {
				// Keeps the brackets, so the array depth is unchanged.
				serializedClass.setName(name.substring(0, name.length() - oldArrayElement.length()) + newArrayElement);
			}
			for (SerializedField field : serializedClass.getFields()) {
				String signature = field.getTypeSignature();
				// Matches plain and array signatures of any depth.
				if (signature != null && signature.replaceAll("^\\[+", "").equals(oldSignature)) {
					field.setTypeSignature(
							signature.substring(0, signature.length() - oldSignature.length()) + newSignature);
				}
			}
		}
	}

	/**
	 * Asserts that the plain names of all classes (for arrays of objects the element class, for primitive
	 * arrays the array name) match the predicate.
	 */
	public void assertAllPlainClassNamesMatch(Predicate<String> predicate, String message) {
		for (SerializedClass serializedClass : getClasses()) {
			if (serializedClass.isProxy()) {
				continue;
			}
			String plainName = getPlainClassName(serializedClass.getName());
			CCSMAssert.isTrue(predicate.test(plainName), message + ": " + plainName);
		}
	}

	/** Returns the element class of arrays of objects, otherwise the name itself. */
	private static String getPlainClassName(String name) {
		// "[[Ljava.lang.String;" gives "java.lang.String"; "[I" stays "[I" since it lacks the ';'.
		// The first 'L' follows the brackets.
		if (name.startsWith("[") && name.endsWith(";")) {
			int start = name.indexOf('L');
			return name.substring(start + 1, name.length() - 1);
		}
		return name;
	}
}
