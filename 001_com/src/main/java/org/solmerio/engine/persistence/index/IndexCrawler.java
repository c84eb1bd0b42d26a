package org.solmerio.engine.persistence.index;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.common.reflect.ClassPath;

/**
 * Finds index classes on the class path.
 */
public class IndexCrawler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Root packages searched for index classes. */
	private static final String[] ROOT_PACKAGES = { "com.melnevo", "org.solmerio" };

	/**
	 * Returns all concrete classes implementing {@link IGlobalIndex} with an {@link Index}
	 * annotation, ordered by name.
	 */
	public static List<Class<? extends IGlobalIndex>> collectGlobalIndices() {
		// This one loader both scans the class path and loads the classes found.
		ClassLoader classLoader = IndexCrawler.class.getClassLoader();
		List<Class<? extends IGlobalIndex>> result = new ArrayList<>();
		try {
			ClassPath classPath = ClassPath.from(classLoader);
			for (String rootPackage : ROOT_PACKAGES) {
				for (ClassPath.ClassInfo classInfo : classPath.getTopLevelClassesRecursive(rootPackage)) {
					// Classes are loaded without running their static initializers, so scanning
					// has no side effects.
					Class<?> type = loadWithoutInitialization(classInfo.getName(), classLoader);
					if (type != null && IGlobalIndex.class.isAssignableFrom(type)
							&& !Modifier.isAbstract(type.getModifiers()) && type.isAnnotationPresent(Index.class)) {
						result.add(type.asSubclass(IGlobalIndex.class));
					}
				}
			}
		} catch (IOException e) {
			// After a read failure the indexes found so far (possibly none) are still returned.
			LOGGER.error("Could not read the class path to find global indexes: " + e.getMessage(), e);
		}
		// Sorting gives a fixed order that does not depend on how the class path is scanned.
		result.sort(Comparator.comparing(Class::getName));
		return result;
	}

	private static Class<?> loadWithoutInitialization(String className, ClassLoader classLoader) {
		try {
			return Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException | LinkageError e) {
			// classes whose dependencies are missing cannot be indexes in use
			LOGGER.debug("Skipping class " + className + ": " + e);
			return null;
		}
	}
}
