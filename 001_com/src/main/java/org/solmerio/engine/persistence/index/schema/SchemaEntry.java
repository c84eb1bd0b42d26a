package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;

/**
 * Entry of an {@link IndexSchema}: the name of a store, the class of the index kept in it and the
 * storage options.
 */
public class SchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the store. */
	private final String name;

	/** The name of the index class. */
	private final String indexClassName;

	/** The storage options. */
	private final EnumSet<EStorageOption> storageOptions;

	/** Creates the entry for the index class with the name and options of its {@link Index} annotation. */
	public SchemaEntry(Class<?> indexClass) {
		// The store name comes from the annotation here, and the two-argument constructor reads
		// the annotation again for the options, so a class without @Index fails with
		// IllegalArgumentException.
		this(getAnnotation(indexClass).name(), indexClass);
	}

	/** Creates the entry for the index class with the given store name and the options of its annotation. */
	public SchemaEntry(String name, Class<?> indexClass) {
		this(name, indexClass.getName(), getAnnotation(indexClass).options());
	}

	/** Constructor. */
	public SchemaEntry(String name, String indexClassName, EStorageOption... storageOptions) {
		this.name = name;
		this.indexClassName = indexClassName;
		// Starts from an empty EnumSet so that zero options are accepted. Duplicate options
		// collapse into one.
		this.storageOptions = EnumSet.noneOf(EStorageOption.class);
		this.storageOptions.addAll(Arrays.asList(storageOptions));
	}

	/**
	 * Throws IllegalArgumentException rather than returning null, so every entry built from a
	 * class has annotation values.
	 */
	private static Index getAnnotation(Class<?> indexClass) {
		Index annotation = indexClass.getAnnotation(Index.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " has no @Index annotation.");
		}
		return annotation;
	}

	/** Returns the name of the store. */
	public String getName() {
		return name;
	}

	/** Returns the name of the index class. */
	public String getIndexClassName() {
		return indexClassName;
	}

	/** Returns the storage options. */
	public Set<EStorageOption> getStorageOptions() {
		// Callers get a read-only view and cannot change the options of the entry.
		return Collections.unmodifiableSet(storageOptions);
	}

	/** Whether the entry has the option. */
	public boolean hasOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	@Override
	public String toString() {
		return name + " (" + indexClassName + ", " + storageOptions + ")";
	}
}
