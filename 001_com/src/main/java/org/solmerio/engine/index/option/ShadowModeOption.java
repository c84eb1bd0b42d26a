package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Server option for shadow mode: the instance analyses as usual but does not write to external
 * systems (no votes, comments or exports), e.g. while it runs beside the productive instance.
 */
public class ShadowModeOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.shadow-mode";

	/** Whether shadow mode is enabled. */
	@OptionFieldDescription(description = "Whether the instance refrains from writing to external systems.")
	public boolean enabled = false;

	@Override
	public String validate() {
		// Every value of enabled is valid, so validation never reports an error.
		return null;
	}

	/** Returns whether shadow mode is enabled on the instance. */
	public static boolean isShadowModeEnabled(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return isShadowModeEnabled(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null));
	}

	/** Returns whether shadow mode is enabled on the instance. */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		ShadowModeOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				ShadowModeOption.class, serverOptionIndex);
		// A missing option counts as disabled, so shadow mode is off on an instance where the
		// option was never stored.
		return option != null && option.enabled;
	}
}
