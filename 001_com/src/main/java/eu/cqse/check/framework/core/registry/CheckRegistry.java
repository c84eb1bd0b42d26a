package eu.cqse.check.framework.core.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckImplementationBase;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

/**
 * Registry of the known checks (by identifier) and global extraction phases (by class name).
 */
public class CheckRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The check infos by identifier. */
	private final Map<String, CheckInfo> checks = new LinkedHashMap<>();

	/** The phase classes by name. */
	private final Map<String, Class<? extends IGlobalExtractionPhase<?, ?>>> phases = new LinkedHashMap<>();

	/** Returns the singleton instance. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the checks offered through {@link ServiceLoader} (as providers of
	 * {@link CheckImplementationBase}) whose classes lie in the given package or its sub-packages.
	 */
	public synchronized void registerChecksByServiceLoader(String packageName) {
		// Uses the loader of this class rather than the thread context loader.
		ServiceLoader<CheckImplementationBase> loader = ServiceLoader.load(CheckImplementationBase.class,
				CheckRegistry.class.getClassLoader());
		Iterator<CheckImplementationBase> iterator = loader.iterator();
		// hasNext and next both stay inside the try because either may throw
		// ServiceConfigurationError for a broken provider. That provider is logged and the loop
		// goes on.
		while (true) {
			Class<? extends CheckImplementationBase> checkClass;
			try {
				if (!iterator.hasNext()) {
					return;
				}
				// The provider instance is dropped and only its class is kept. CheckInfo creates
				// instances as needed.
				checkClass = iterator.next().getClass();
			} catch (ServiceConfigurationError e) {
				LOGGER.error("Could not load a check offered by the service loader", e);
				continue;
			}
			String checkPackage = checkClass.getPackage().getName();
			// The "." suffix keeps "a.b" from matching package "a.bc".
			if (checkPackage.equals(packageName) || checkPackage.startsWith(packageName + ".")) {
				try {
					registerCheck(checkClass);
				} catch (CheckException e) {
					// A check that fails to register is logged and skipped, so the remaining
					// checks are still registered.
					LOGGER.error("Could not register check " + checkClass.getName(), e);
				}
			}
		}
	}

	/** Registers a check class (annotated with {@link Check}) and the phases it needs. */
	public synchronized void registerCheck(Class<? extends CheckImplementationBase> checkClass) throws CheckException {
		CheckInfo info = new CheckInfo(checkClass);
		// A check with an existing identifier silently replaces the earlier one.
		checks.put(info.getIdentifier(), info);
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : info.getRequiredPhases()) {
			// Keyed by class name, so a phase needed by several checks is kept once.
			phases.put(phase.getName(), phase);
		}
	}

	/** Returns the infos of all registered checks. */
	public synchronized Collection<CheckInfo> getChecksInfos() {
		// A copy, so callers iterate outside the lock.
		return new ArrayList<>(checks.values());
	}

	/**
	 * Creates instances of the checks with the given identifiers. Unknown identifiers are skipped
	 * (the check may have been removed).
	 */
	public synchronized Collection<CheckInstance> instantiateChecks(List<String> identifiers) throws CheckException {
		List<CheckInstance> result = new ArrayList<>();
		for (String identifier : identifiers) {
			CheckInfo info = checks.get(identifier);
			if (info == null) {
				LOGGER.warn("Unknown check " + identifier + " is skipped");
				continue;
			}
			// A failing instantiation aborts the whole call, unlike an unknown identifier.
			result.add(new CheckInstance(info));
		}
		return result;
	}

	/** Returns the registered phase class with the given name, or null if it is unknown. */
	public synchronized Class<? extends IGlobalExtractionPhase<?, ?>> getCheckPhase(String name) {
		return phases.get(name);
	}
}
