package com.melnevo.index.migration.v78_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Migrated v78 representation of the multi-file range coverage info.
 */
public class MigratedV78MultiFileRangeCoverageInfo implements Serializable {

	/**
	 * Written into every migrated entry, so it must match the UID expected by whatever later reads
	 * the stored class name.
	 */
	private static final long serialVersionUID = 1L;

	/** In this map we store for each file, the covered line ranges. */
	private final Map<String, V66IntList> uniformPathToRanges;

	/** Time at which the execution was performed */
	private final long timestamp;

	/** Constructor */
	public MigratedV78MultiFileRangeCoverageInfo(long timestamp, Map<String, V66IntList> uniformPathToRanges) {
		this.timestamp = timestamp;
		this.uniformPathToRanges = uniformPathToRanges;
	}

	/** Custom serialization writing the timestamp followed by the number of files and each file's ranges. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The order of fields written here is the stored layout, so any reader must consume them
		// in exactly this order.
		out.writeLong(timestamp);
		out.writeInt(uniformPathToRanges.size());
		for (Map.Entry<String, V66IntList> entry : uniformPathToRanges.entrySet()) {
			// writeUTF fails on a path longer than 65535 encoded bytes.
			out.writeUTF(entry.getKey());
			out.writeObject(entry.getValue());
		}
	}
}
