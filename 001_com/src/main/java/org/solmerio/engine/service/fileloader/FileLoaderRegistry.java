package org.solmerio.engine.service.fileloader;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the file loaders by the file extension they load (e.g. "zip" for backups). A
 * loader is created anew for each file.
 */
public class FileLoaderRegistry {

	/** The singleton instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** The loader classes by lower-case extension. */
	private final Map<String, Class<? extends IFileLoader>> loaderClasses = new ConcurrentHashMap<>();

	private FileLoaderRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the loader class for files with the given extension (without dot). */
	public void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		// Lower-cased with Locale.ROOT so lookups ignore case whatever the default locale is.
		// Registering the same extension again replaces the earlier class.
		loaderClasses.put(extension.toLowerCase(Locale.ROOT), loaderClass);
	}

	/** Creates a loader for the file with the given name, if one is registered for its extension. */
	public Optional<IFileLoader> createFileLoader(String fileName) {
		// Only the text after the last dot counts; for example, "backup.tar.zip" gives "zip". A
		// name ending in a dot gives an empty extension.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return Optional.empty();
		}
		Class<? extends IFileLoader> loaderClass = loaderClasses
				.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
		if (loaderClass == null) {
			return Optional.empty();
		}
		try {
			// The loader class needs a no-argument constructor. Each call creates a new instance,
			// so loaders are never shared between files.
			return Optional.of(loaderClass.getDeclaredConstructor().newInstance());
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			// Reflection failures are thrown unchecked; callers get no empty Optional for them.
			throw new IllegalStateException("Could not create file loader " + loaderClass.getName(), e);
		}
	}
}
