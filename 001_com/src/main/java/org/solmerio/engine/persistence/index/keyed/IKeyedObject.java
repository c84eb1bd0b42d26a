package org.solmerio.engine.persistence.index.keyed;

/**
 * Object with an ID and named fields, as stored in an {@link IKeyedObjectHistory} and selected by
 * queries.
 */
public interface IKeyedObject {

	/** Returns the ID of the object. */
	String getId();

	/**
	 * Returns the value of the field with the given name (null if the object has no such field
	 * or no value). Values are compared as numbers if they are {@link Number}s, as lists of
	 * values if they are collections, and as text otherwise.
	 */
	Object getFieldValue(String fieldName);
}
