package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Server option that limits what users see of the data of other users. */
public class DataPrivacyOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.data-privacy";

	/** Whether developers only see their own commits in the repository log. */
	@OptionFieldDescription(description = "Whether users without permission to view all user data see only their own commits in the repository log.")
	public boolean limitDevelopersLogToOwnCommits = false;

	@Override
	public String validate() {
		// A single boolean has no invalid value.
		return null;
	}

	/** Returns the stored option, or one with default values if none is stored. */
	public static DataPrivacyOption getDataPrivacyOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		DataPrivacyOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				DataPrivacyOption.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null));
		// Without a stored option the default applies, so the repository log is not limited to the
		// user's own commits.
		if (option == null) {
			return new DataPrivacyOption();
		}
		return option;
	}
}
