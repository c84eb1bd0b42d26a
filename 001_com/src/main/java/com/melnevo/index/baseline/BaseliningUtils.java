package com.melnevo.index.baseline;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.provider.UnresolvedBaseline;
import org.solmerio.engine.service.core.HttpQuery;

/** Utils for baselining */
public class BaseliningUtils {

	/** Name of the baseline HTTP parameter */
	public static final String BASELINE_PARAMETER_NAME = "baseline";

	/** Gets the baseline timestamp from an HTTP query */
	public static long getBaselineTimestamp(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// The raw parameter text is handed to the parser unchanged; how an absent parameter is
		// treated is left to the parser and resolver.
		String unresolvedBaseline = query.getStringParameter(BASELINE_PARAMETER_NAME);
		UnresolvedBaseline unresolvedBaselineObject = UnresolvedBaseline.parse(unresolvedBaseline);
		// Resolution needs the project storage because the baseline is turned into a timestamp
		// from stored project data.
		return unresolvedBaselineObject.resolve(projectStorageSystem);
	}
}
