package org.solmerio.lib.commons.serialization;

/**
 * Base class of the entities of a Java serialization stream (objects, classes, strings, arrays, ...), each
 * identified by the handle the stream assigned to it.
 */
public abstract class SerializedEntityBase {

	/** The handle of the entity within its pool. */
	private final int handle;

	/** The pool holding the entity. */
	private SerializedEntityPool pool;

	/** Constructor. */
	protected SerializedEntityBase(int handle) {
		// Block data has negative handles; other entities use the stream's numbering.
		this.handle = handle;
	}

	/** Returns the handle of the entity within its pool. */
	public int getHandle() {
		return handle;
	}

	/** Returns the pool holding the entity. */
	public SerializedEntityPool getPool() {
		return pool;
	}

	/** Sets the pool holding the entity (when it is added to the pool). */
	/* package */ void setPool(SerializedEntityPool pool) {
		// Stays null until the entity is added to a pool; adding it to another pool replaces it.
		this.pool = pool;
	}
}
