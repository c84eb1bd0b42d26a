/*
 * Option descriptor that splits its text like the string list option but keeps each distinct
 * string once.
 */
package org.solmerio.engine.index.configuration.model;

import java.util.LinkedHashSet;

/** Option whose value is a set of strings. */
public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StringSetOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	@Override
	protected Object parseValue(String value) {
		// LinkedHashSet drops repeats in first-seen order, so a parsed list [a, b, a] becomes {a,
		// b}.
		return new LinkedHashSet<>(parseStringToListOfStrings(value));
	}
}
