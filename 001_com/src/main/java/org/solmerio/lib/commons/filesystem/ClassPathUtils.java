package org.solmerio.lib.commons.filesystem;

import java.net.URL;

/**
 * Static helpers for locating classes on the class path.
 */
public final class ClassPathUtils {

	private ClassPathUtils() {
		// static helpers only
	}

	/** Returns the URL of the class file of the given class (a "jar:" URL for classes in a jar). */
	public static URL obtainClassFileURL(Class<?> clazz) {
		// The leading "/" resolves the name from the class path root instead of the class's
		// package. getName gives "Outer$Inner" for nested classes, matching their class file name.
		String classFile = "/" + clazz.getName().replace('.', '/') + ".class";
		URL url = clazz.getResource(classFile);
		if (url == null) {
			throw new IllegalStateException("No class file found for " + clazz.getName());
		}
		return url;
	}
}
