package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;

/**
 * Definition of v66 location. See {@link MigrateVersion78ExternalAnalysisMultiFileRangeCoverage}.
 */
public class V66IntList extends V66ManagedIntArray implements Serializable {

	/**
	 * Must match the stored UID, since stored IntList bytes are read into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Appends an element to the end */
	public void add(int elem) {
		// Capture the slot before growing, because addArrayElement advances size past it.
		int idx = size;
		addArrayElement();
		array[idx] = elem;
	}
}
