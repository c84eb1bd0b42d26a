package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Registry of the options of the server; they are stored in the {@link ServerOptionIndex}. */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** Category of server options. */
	public static final String SERVER_OPTION_CATEGORY = "server";

	/** The single instance. */
	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	/** Returns the single instance. */
	public static ServerOptionRegistry getInstance() {
		// INSTANCE is created when the class loads, so every caller shares one registry without
		// further locking.
		return INSTANCE;
	}

	/** Returns the server option of the given name; see {@link #getOption}. */
	public <T extends IOption> T getServerOption(String name, Class<T> optionClass, ServerOptionIndex index)
			throws StorageException {
		// A null selector asks for the single option of the name; getServerMultiOption passes its
		// selector instead.
		return getOption(SERVER_OPTION_CATEGORY, name, null, optionClass, index);
	}

	/** Returns the server option of the given name and selector (one of several options of a kind); see {@link #getOption}. */
	public <T extends IOption> T getServerMultiOption(String name, String selector, Class<T> optionClass,
			ServerOptionIndex index) throws StorageException {
		return getOption(SERVER_OPTION_CATEGORY, name, selector, optionClass, index);
	}
}
