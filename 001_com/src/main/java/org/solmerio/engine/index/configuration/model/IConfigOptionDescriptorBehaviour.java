package org.solmerio.engine.index.configuration.model;

/** Where an option descriptor that is not bound to a field reads and writes its value. */
public interface IConfigOptionDescriptorBehaviour {

	/** Stores the (parsed) value. */
	void storeValue(Object value);

	/** Returns the current value. */
	Object retrieveValue();

	/** Returns the simple name of the value's type. */
	String getTypeName();
}
