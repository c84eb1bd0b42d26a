package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Server option holding the ID that identifies this instance in usage and
 * monitoring reports. The ID is a random UUID created on first use.
 */
public class InstanceIdOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "ts.instance.id";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "Instance ID";

	/** The ID of the instance. */
	@JsonProperty("id")
	@OptionFieldDescription(description = "The ID identifying this instance in usage and monitoring reports.")
	public String id;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (id == null || id.trim().isEmpty()) {
			return "The instance ID must not be empty";
		}
		return null;
	}

	/**
	 * Returns the ID of this instance. If none is stored yet, a new random ID is
	 * created and stored.
	 */
	public static synchronized String getId(ServerOptionIndex serverOptionIndex) throws StorageException {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		InstanceIdOption option = registry.getServerOption(OPTION_NAME, InstanceIdOption.class, serverOptionIndex);
		// A stored option with an empty ID is treated like a missing one and replaced by a new ID.
		if (option != null && option.validate() == null) {
			return option.id;
		}
		option = new InstanceIdOption();
		option.id = UUID.randomUUID().toString();
		// The ID is stored, so later calls return this ID instead of creating a new one.
		registry.putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, OPTION_NAME, null, option, serverOptionIndex);
		return option.id;
	}
}
