/*
 * Declares a project index whose values are ArchitectureAssessmentInfo objects, stored by
 * serialization under the name "architecture-assessment" with branched and compressed storage
 * options.
 */
package com.melnevo.index.architecture;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for {@link ArchitectureAssessmentInfo}.
 */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndexBase<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	/** Key for the index. */
	public static final String INDEX_NAME = "architecture-assessment";

	/** Constructor */
	public ArchitectureAssessmentIndex(IStore store) {
		// The store is passed on unchanged, and all reading and writing is inherited from the base
		// class. This type only fixes the value type, name and storage options.
		super(store);
	}

}
