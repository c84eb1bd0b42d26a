/*
 * Declares the project-scoped option index named "project-options", stored with the COMPRESSED,
 * NO_ROLLBACK, BACKUP and ENCRYPTED options. All reading and writing comes from OptionIndexBase,
 * and PROJECT_OPTION_CATEGORY is the only extra member.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An option index for project data.
 */
@Index(name = ProjectOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** Category for project options. */
	public static final String PROJECT_OPTION_CATEGORY = "<p>";
	
	/** The name of this index. */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		// The store is passed unchanged to the base constructor, and this class adds no fields
		// beyond its two constants.
		super(store);
	}

}
