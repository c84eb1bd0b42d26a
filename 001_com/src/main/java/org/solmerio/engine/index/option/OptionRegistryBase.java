package org.solmerio.engine.index.option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Registry of the kinds of options of one scope (server, users or projects), and access to their
 * stored values. Values are stored under "category:name" or "category:name/selector", where the
 * selector tells apart several options of the same kind.
 */
public abstract class OptionRegistryBase {

	/** Separates category and option name in keys. */
	public static final String CATEGORY_SEPARATOR = ":";

	/** Separates option name and selector in keys and job parameters. */
	public static final String SELECTOR_SEPARATOR = "/";

	/** The registered options by name. */
	private final Map<String, OptionDescriptor> descriptors = new LinkedHashMap<>();

	/**
	 * Registers a kind of option.
	 *
	 * @param multipleInstances
	 *            whether several options of this kind exist, told apart by selectors
	 * @param hidden
	 *            whether the option is not offered to users
	 */
	public synchronized void registerOptionDescriptor(String name, String description,
			Class<? extends IOption> optionClass, boolean multipleInstances, boolean hidden) {
		// Replaces a descriptor of the same name. LinkedHashMap keeps the position of the first
		// registration.
		descriptors.put(name, new OptionDescriptor(name, description, optionClass, multipleInstances, hidden));
	}

	/** Returns the registered option of the given name or {@code null}. */
	public synchronized OptionDescriptor getOptionDescriptor(String name) {
		return descriptors.get(name);
	}

	/** Returns the registered options. */
	public synchronized List<OptionDescriptor> getOptionDescriptors() {
		// A copy in registration order; later registrations do not show up in a list already
		// returned.
		return Collections.unmodifiableList(new ArrayList<>(descriptors.values()));
	}

	/**
	 * Returns the stored option. If none is stored but the option is registered, a new option with
	 * default values is returned; otherwise {@code null}.
	 */
	public <T extends IOption> T getOption(String category, String name, String selector, Class<T> optionClass,
			OptionIndexBase index) throws StorageException {
		IOption option = index.getValue(getKey(category, name, selector));
		if (option == null) {
			// The descriptor is looked up by name only. Category and selector are ignored, and its
			// class is not compared with optionClass.
			if (getOptionDescriptor(name) == null) {
				return null;
			}
			return createDefault(optionClass);
		}
		// Throws ClassCastException if the stored option is of another class.
		return optionClass.cast(option);
	}

	/** Returns whether an option is stored under the category, name and selector. */
	public boolean containsOptionValue(String category, String name, String selector, OptionIndexBase index)
			throws StorageException {
		return index.containsKey(getKey(category, name, selector));
	}

	/** Stores an option. */
	public void putOption(String category, String name, String selector, IOption option, OptionIndexBase index)
			throws StorageException {
		index.setValue(getKey(category, name, selector), option);
	}

	/** Returns the key of an option; the selector may be {@code null}. */
	public static String getKey(String category, String name, String selector) {
		// For example, ("c", "n", null) gives "c:n" and ("c", "n", "x") gives "c:n/x". An empty
		// selector still adds the separator: "c:n/".
		String key = category + CATEGORY_SEPARATOR + name;
		if (selector != null) {
			key += SELECTOR_SEPARATOR + selector;
		}
		return key;
	}

	/** Splits "name/selector" into name and selector; the selector is {@code null} if there is none. */
	public static Pair<String, String> extractOptionNameAndSelector(String nameAndSelector) {
		// Splits at the first "/" only, so "n/a/b" gives name "n" and selector "a/b". A trailing
		// "/" gives an empty selector, not null.
		int separator = nameAndSelector.indexOf(SELECTOR_SEPARATOR);
		if (separator < 0) {
			return new Pair<>(nameAndSelector, null);
		}
		return new Pair<>(nameAndSelector.substring(0, separator), nameAndSelector.substring(separator + 1));
	}

	/** Creates an option with default values by its no-arg constructor. */
	private static <T extends IOption> T createDefault(Class<T> optionClass) {
		try {
			// A constructor that is inaccessible or throws is also reported as a missing no-arg
			// constructor.
			return optionClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Option " + optionClass.getName() + " needs a no-arg constructor", e);
		}
	}

	/** A registered kind of option. */
	public static class OptionDescriptor {

		/** The name. */
		private final String name;

		/** The description shown to users. */
		private final String description;

		/** The class of the option. */
		private final Class<? extends IOption> optionClass;

		/** Whether several options of this kind exist, told apart by selectors. */
		private final boolean multipleInstances;

		/** Whether the option is not offered to users. */
		private final boolean hidden;

		/** Constructor. */
		public OptionDescriptor(String name, String description, Class<? extends IOption> optionClass,
				boolean multipleInstances, boolean hidden) {
			this.name = name;
			this.description = description;
			this.optionClass = optionClass;
			this.multipleInstances = multipleInstances;
			this.hidden = hidden;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #description */
		public String getDescription() {
			return description;
		}

		/** @see #optionClass */
		public Class<? extends IOption> getOptionClass() {
			return optionClass;
		}

		/** @see #multipleInstances */
		public boolean isMultipleInstances() {
			return multipleInstances;
		}

		/** @see #hidden */
		public boolean isHidden() {
			return hidden;
		}
	}
}
