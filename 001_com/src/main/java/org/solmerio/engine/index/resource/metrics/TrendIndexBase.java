package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Base class of indexes that store the history (trend) of values. */
public abstract class TrendIndexBase extends IndexBase {

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** A value at a point in time. */
	public static class TrendEntry<T> implements Serializable {

		/**
		 * A new ID makes entries serialized under the current ID unreadable, so change it only
		 * when the serialized form changes incompatibly.
		 */
		private static final long serialVersionUID = 1L;

		/** The timestamp. */
		private final long timestamp;

		/** The value. */
		private final T value;

		/** Constructor. */
		public TrendEntry(long timestamp, T value) {
			// The value is stored as given, not copied, so later changes to a mutable value also
			// change this entry.
			this.timestamp = timestamp;
			this.value = value;
		}

		/** Returns the timestamp. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the value. */
		public T getValue() {
			return value;
		}
	}
}
