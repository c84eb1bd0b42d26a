/*
 * Option descriptor that leaves splitting its text into a list of strings to the collection base
 * class.
 */
package org.solmerio.engine.index.configuration.model;

/** Option whose value is a list of strings. */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StringListOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	@Override
	protected Object parseValue(String value) {
		// The list is returned as the base class builds it, with no filtering here.
		return parseStringToListOfStrings(value);
	}
}
