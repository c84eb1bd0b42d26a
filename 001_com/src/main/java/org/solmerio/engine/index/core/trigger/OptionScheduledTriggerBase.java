package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of triggers run by the schedule in a server option (see
 * {@link org.solmerio.engine.index.option.ScheduleOption}). The job parameter names the option as
 * "name" or "name/selector".
 */
public abstract class OptionScheduledTriggerBase extends TriggerBase {

	/** Returns the server option whose schedule started this run. */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		// The parameter is split into option name and selector as the class comment describes;
		// both parts go to the option lookup.
		Pair<String, String> nameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(jobDescriptor.getParameter());
		T option = ServerOptionRegistry.getInstance().getOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				nameAndSelector.getFirst(), nameAndSelector.getSecond(), optionClass,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
		// A missing option fails the run here, so subclasses never receive null from this method.
		if (option == null) {
			throw new StorageException("No server option " + jobDescriptor.getParameter() + " found.");
		}
		return option;
	}
}
