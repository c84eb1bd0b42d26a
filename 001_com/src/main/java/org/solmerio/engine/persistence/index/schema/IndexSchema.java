package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.IStore;

/**
 * The schema of a storage system: the stores it contains, by name. In addition a decorator may be
 * set that is applied to all index stores opened while it is set (it is not persisted).
 */
public class IndexSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The entries by store name. */
	private final Map<String, SchemaEntry> entries = new LinkedHashMap<>();

	/** The decorator for opened index stores or null. */
	private transient Function<IStore, IStore> decorator;

	/** Adds (or replaces) the entry for its store name. */
	public synchronized void addEntry(SchemaEntry entry) {
		entries.put(entry.getName(), entry);
	}

	/** Removes the entry of the store. */
	public synchronized void removeEntry(String name) {
		entries.remove(name);
	}

	/** Returns the entry of the store or null. */
	public synchronized SchemaEntry getEntry(String name) {
		return entries.get(name);
	}

	/** Whether the schema contains the store. */
	public synchronized boolean hasEntry(String name) {
		return entries.containsKey(name);
	}

	/** Returns the names of all stores. */
	public synchronized Set<String> getEntryNames() {
		// This is a copy, so later changes to the schema do not show in it, and it cannot be
		// changed.
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(entries.keySet()));
	}

	/** Sets the decorator for index stores opened from now on; null removes it. */
	public synchronized void setDecorator(Function<IStore, IStore> decorator) {
		this.decorator = decorator;
	}

	/** Applies the decorator (if any) to the store. */
	public synchronized IStore decorate(IStore store) {
		if (decorator == null) {
			return store;
		}
		// The decorator runs while the schema's lock is held.
		return decorator.apply(store);
	}
}
