package org.solmerio.engine.persistence.index;

/**
 * Marks indexes whose store may be mounted from another storage system (see
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#MOUNTABLE}).
 */
public interface IMountableStorageIndex {
	// marker interface
}
