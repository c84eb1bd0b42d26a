/*
 * Declares the global index for per-user options, named "user-options" and stored COMPRESSED,
 * BACKUP and ENCRYPTED. Unlike the project option index, it has no NO_ROLLBACK and implements
 * IGlobalIndex instead of IProjectIndex.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An option index for options of users.
 */

@Index(name = UserOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		// Passes the store straight to OptionIndexBase, which supplies all option storage
		// behavior.
		super(store);
	}
}
