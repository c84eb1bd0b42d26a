package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Static helpers for listing {@link Resource}s in class path directories, both in directories and jars.
 */
public final class ResourceUtils {

	private ResourceUtils() {
		// static helpers only
	}

	/** Lists the resources directly within the given resource directory (relative to the context class). */
	public static List<Resource> listResources(Class<?> contextClass, String directory) {
		return list(contextClass, directory, false);
	}

	/** Lists the resources within the given resource directory and its subdirectories. */
	public static List<Resource> listResourcesRecursively(Class<?> contextClass, String directory) {
		return list(contextClass, directory, true);
	}

	/** Lists the resource names found in all class path locations of the directory. */
	private static List<Resource> list(Class<?> contextClass, String directory, boolean recursive) {
		String absoluteDirectory = Resource.of(contextClass, directory).getAbsolutePath();
		// Class loaders take names without a leading slash; a trailing one is dropped so prefixes
		// add exactly one. E.g. "/org/x/" becomes "org/x".
		String directoryPath = absoluteDirectory.replaceAll("^/+", "").replaceAll("/+$", "");
		TreeSet<String> names = new TreeSet<>();
		try {
			ClassLoader classLoader = contextClass.getClassLoader();
			if (classLoader == null) {
				classLoader = ClassLoader.getSystemClassLoader();
			}
			// Every class path location holding the directory yields a URL; the sorted set merges
			// duplicate names.
			Enumeration<URL> urls = classLoader.getResources(directoryPath);
			while (urls.hasMoreElements()) {
				collectNames(urls.nextElement(), directoryPath, recursive, names);
			}
		} catch (IOException | URISyntaxException e) {
			throw new ResourceException("Could not list resources in " + absoluteDirectory, e);
		}
		List<Resource> result = new ArrayList<>();
		for (String name : names) {
			result.add(Resource.of(contextClass, "/" + name));
		}
		return result;
	}

	/** Collects the names (relative to the class path root) of the files in one directory location. */
	private static void collectNames(URL url, String directoryPath, boolean recursive, TreeSet<String> names)
			throws IOException, URISyntaxException {
		URLConnection connection = url.openConnection();
		if (connection instanceof JarURLConnection) {
			JarURLConnection jarConnection = (JarURLConnection) connection;
			// An uncached JarFile is not shared, so closing it leaves other users of the jar
			// unaffected.
			jarConnection.setUseCaches(false);
			try (JarFile jar = jarConnection.getJarFile()) {
				// The slash keeps "dir" from matching "dir2/"; an empty path matches every entry.
				String prefix = directoryPath.isEmpty() ? "" : directoryPath + "/";
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (entry.isDirectory() || !name.startsWith(prefix)) {
						continue;
					}
					// Non-recursive keeps only direct children: no further slash after the prefix.
					if (recursive || name.indexOf('/', prefix.length()) < 0) {
						names.add(name);
					}
				}
			}
			return;
		}
		// Other protocols add nothing.
		if (!"file".equals(url.getProtocol())) {
			return;
		}
		Path root = Paths.get(url.toURI());
		// Depth 1 reaches direct children; the root directory itself is filtered out.
		int maxDepth = recursive ? Integer.MAX_VALUE : 1;
		try (Stream<Path> files = Files.walk(root, maxDepth)) {
			files.filter(Files::isRegularFile).forEach(file -> {
				// Names use '/' on every platform.
				String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
				names.add(directoryPath.isEmpty() ? relative : directoryPath + "/" + relative);
			});
		}
	}
}
