package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Base class of configuration objects whose settings are kept as option name and value strings. */
public abstract class ConfigurableObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The options by name. */
	private final Map<String, String> options = new HashMap<>();

	/** Returns the value of the option or {@code null} if it is not set. */
	public String getOptionValue(String optionName) {
		// Returns null both for an unset option and for one set to null, since the map accepts
		// null values.
		return options.get(optionName);
	}

	/** Sets the value of an option. */
	public void setOptionValue(String optionName, String value) {
		options.put(optionName, value);
	}

	/** Returns the names of the set options, sorted. */
	public Set<String> getOptionNames() {
		// A sorted copy, so callers may change it without affecting the options.
		return new TreeSet<>(options.keySet());
	}
}
