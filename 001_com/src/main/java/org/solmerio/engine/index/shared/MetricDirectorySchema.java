package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The schema of the metric directory: the ordered list of metrics. The position of a metric in the schema
 * is the position of its value in each {@link MetricDirectoryEntry}.
 */
public class MetricDirectorySchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The entries in value order. */
	@JsonProperty("entries")
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/** Constructor for an empty schema. */
	public MetricDirectorySchema() {
		// empty
	}

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchema(@JsonProperty("entries") List<MetricDirectorySchemaEntry> entries) {
		// A missing "entries" property in JSON gives an empty schema rather than a null list.
		if (entries != null) {
			this.entries.addAll(entries);
		}
	}

	/** Appends an entry; its value position is the previous size of the schema. */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		// Entries are only appended. Removing or reordering entries would shift the value
		// positions that existing MetricDirectoryEntry arrays rely on.
		entries.add(entry);
	}

	/** Returns the entry at the given value position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		return entries.get(position);
	}

	/** Returns the value position of the metric with the given name or -1 if there is none. */
	public int getValuePosition(String metricName) {
		for (int i = 0; i < entries.size(); ++i) {
			// A linear scan where the first entry with a matching name wins, so a later duplicate
			// name is never found.
			if (entries.get(i).getName().equals(metricName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the entries in value order. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getEntries() {
		// A read-only view, so entries can be added only through addEntry.
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the number of metrics. */
	public int size() {
		return entries.size();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
