package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index used for storing detected license information.
 */
@Index(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CopyrightLicenseIndex extends SerializationBasedValueIndexBase<LicenseInfoElement>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "license";

	/** Constructor. */
	public CopyrightLicenseIndex(IStore store) {
		// The index is compressed and branched, per its annotation, storing one element per
		// uniform path.
		super(store);
	}

}
