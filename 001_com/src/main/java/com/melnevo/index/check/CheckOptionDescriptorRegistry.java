package com.melnevo.index.check;

import eu.cqse.check.framework.core.option.CheckOptionWrapper;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Registry for Check options, organized by Check identifier. It is used to get the {@link CheckOptionDescriptor
 * CheckOptionDescriptors} registered for a particular Check.
 */
public class CheckOptionDescriptorRegistry {

	private final ListMap<String, CheckOptionDescriptor<?>> descriptors = new ListMap<>();

	/** Adds a new descriptor for the given option to the given check. */
	public <T> CheckOptionDescriptor<T> addFromOption(String checkIdentifier, CheckOptionWrapper<T> option) {
		CheckOptionDescriptor<T> descriptor = new CheckOptionDescriptor<>(option);
		// A ListMap keeps every descriptor, so registering the same option name twice for a check
		// keeps both entries.
		descriptors.add(checkIdentifier, descriptor);
		return descriptor;
	}

	/**
	 * Creates a new {@link CheckOptionStore} and transfers values from the registered descriptors to the store.
	 */
	public CheckOptionStore createOptionStore() {
		CheckOptionStore store = new CheckOptionStore();

		for (String identifier : descriptors.getKeys()) {
			for (CheckOptionDescriptor<?> descriptor : descriptors.getCollection(identifier)) {
				// Only overridden values are carried over; putValue drops the nulls of options
				// that still use defaults.
				store.putValue(identifier, descriptor.getName(), descriptor.getValue(), descriptor.getType());
			}
		}

		return store;
	}
}
