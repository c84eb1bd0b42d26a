package org.solmerio.engine.service.api.provider;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A baseline as given by a user: either the name of a baseline of the project or a timestamp.
 * Without a baseline, the beginning of time (0) is meant.
 */
public class UnresolvedBaseline {

	/** The timestamp, if given as number. */
	private final Long timestamp;

	/** The name of the baseline, if given as name. */
	private final String name;

	/**
	 * Only parse calls this, and it always sets exactly one of the two fields. An empty text
	 * becomes timestamp 0 rather than a null name.
	 */
	private UnresolvedBaseline(Long timestamp, String name) {
		this.timestamp = timestamp;
		this.name = name;
	}

	/** Parses a baseline name or timestamp; {@code null} or an empty text means no baseline. */
	public static UnresolvedBaseline parse(String baseline) {
		if (baseline == null || baseline.trim().isEmpty()) {
			return new UnresolvedBaseline(0L, null);
		}
		String trimmed = baseline.trim();
		try {
			// Any text that parses as a long, including a negative one such as "-5", becomes a
			// timestamp. So a baseline whose name is all digits can never be looked up by name.
			return new UnresolvedBaseline(Long.parseLong(trimmed), null);
		} catch (NumberFormatException e) {
			return new UnresolvedBaseline(null, trimmed);
		}
	}

	/**
	 * Returns the timestamp of the baseline; a name is looked up in the baselines of the project.
	 *
	 * @throws StorageException
	 *             if the named baseline does not exist.
	 */
	public long resolve(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// A timestamp is returned without opening the baseline index, so it needs no storage
		// access.
		if (timestamp != null) {
			return timestamp;
		}
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo baselineInfo = baselineIndex.getValue(name);
		if (baselineInfo == null) {
			throw new StorageException("Baseline with name " + name + " does not exist.");
		}
		return baselineInfo.getTimestamp();
	}

	@Override
	public String toString() {
		if (name != null) {
			return name;
		}
		// Reached only for a timestamp, because parse always sets one of the two fields.
		return String.valueOf(timestamp);
	}
}
