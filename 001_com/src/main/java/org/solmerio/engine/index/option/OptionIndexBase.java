package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of indexes of options. Keys are built by {@link OptionRegistryBase#getKey} from the
 * category, the option name and the selector.
 */
public abstract class OptionIndexBase extends SerializationBasedValueIndexBase<IOption> {

	/** Constructor. */
	protected OptionIndexBase(IStore store) {
		super(store);
	}
}
