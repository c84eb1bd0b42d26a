package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.List;

/** Base class of options whose value is a collection of strings, given comma- or line-separated. */
public abstract class CollectionOptionDescriptorBase extends BehaviourBasedOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	protected CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Splits the string at commas and line breaks into trimmed, non-empty entries. */
	public static List<String> parseStringToListOfStrings(String value) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		// Example: "a, b\r\n\nc," gives [a, b, c]; empty pieces from repeated separators are
		// dropped. A null value yields an empty list.
		for (String entry : value.split("[,\\r\\n]")) {
			String trimmed = entry.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}
}
