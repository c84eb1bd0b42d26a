package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the options of the server. */
@Index(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		// Global index: it is opened without a project, as ShadowModeOption does through
		// openGlobalIndex.
		super(store);
	}
}
