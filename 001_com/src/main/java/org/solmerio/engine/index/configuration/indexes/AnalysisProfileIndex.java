/*
 * Keeps AnalysisProfile objects in the global index named analysis-profiles, keyed by profile name
 * and read through getValue as AnalysisProfileConfigurationUtils does. The annotation requests
 * compressed, backed-up storage.
 */
package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the analysis profiles, by name. */
@Index(name = AnalysisProfileIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class AnalysisProfileIndex extends SerializationBasedValueIndexBase<AnalysisProfile> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "analysis-profiles";

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		// All storage behaviour comes from the serialization-based base class; this class adds no
		// state.
		super(store);
	}
}
