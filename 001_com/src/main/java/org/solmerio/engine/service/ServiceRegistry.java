package org.solmerio.engine.service;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.TreeMap;

/**
 * Registry of the services the server offers. Services are found with the Java
 * {@link ServiceLoader} mechanism: each implementation of {@link IService} listed in a
 * <code>META-INF/services</code> file on the class path is registered under its name.
 */
public class ServiceRegistry {

	/** A service that can be registered. */
	public interface IService {

		/** Returns the unique name of the service (e.g. the path it answers on). */
		String getServiceName();
	}

	/** The singleton instance. */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** The services by name. */
	private final Map<String, IService> services = new TreeMap<>();

	private ServiceRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Finds all services on the class path and registers them. A service whose name is already
	 * registered is rejected.
	 */
	public synchronized void findAndRegisterServices() {
		// Uses this class's own loader, not the context class loader, so only services visible to
		// it are found.
		for (IService service : ServiceLoader.load(IService.class, ServiceRegistry.class.getClassLoader())) {
			// The first registration of a name wins. The same class found again is ignored, so a
			// repeated call is harmless. A TreeMap rejects null names with a NullPointerException.
			// When the exception below is thrown, services registered before it stay registered.
			IService existing = services.putIfAbsent(service.getServiceName(), service);
			if (existing != null && existing.getClass() != service.getClass()) {
				throw new IllegalStateException("Service name " + service.getServiceName() + " is used by "
						+ existing.getClass().getName() + " and " + service.getClass().getName());
			}
		}
	}

	/** Returns the service with the given name. */
	public synchronized Optional<IService> getService(String name) {
		// An unknown name gives an empty Optional.
		return Optional.ofNullable(services.get(name));
	}

	/** Returns all registered services by name. */
	public synchronized Map<String, IService> getServices() {
		// A sorted copy, so callers can iterate it after the lock has been released.
		return Collections.unmodifiableMap(new TreeMap<>(services));
	}
}
