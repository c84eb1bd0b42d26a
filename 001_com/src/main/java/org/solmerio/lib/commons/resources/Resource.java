package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A resource on the class path, addressed relative to a context class (or absolutely with a leading "/").
 * Resources are compared by their absolute path.
 */
public class Resource implements Comparable<Resource> {

	/** The class relative to which the resource is looked up. */
	private final Class<?> contextClass;

	/** The absolute path of the resource within the class path, starting with "/". */
	private final String absolutePath;

	/** Constructor. */
	private Resource(Class<?> contextClass, String absolutePath) {
		this.contextClass = contextClass;
		this.absolutePath = absolutePath;
	}

	/**
	 * Returns the resource with the given path relative to the package of the context class, or absolute in
	 * the class path if the path starts with "/".
	 */
	public static Resource of(Class<?> contextClass, String path) {
		// Resolved at creation, so equality and ordering depend only on the absolute path, not on
		// the context class.
		return new Resource(contextClass, toAbsolutePath(contextClass, path));
	}

	/** Returns whether the resource exists. */
	public static boolean exists(Class<?> contextClass, String path) {
		return contextClass.getResource(toAbsolutePath(contextClass, path)) != null;
	}

	/** Resolves a path relative to the package of the context class. */
	private static String toAbsolutePath(Class<?> contextClass, String path) {
		if (path.startsWith("/")) {
			return path;
		}
		String packagePath = contextClass.getPackageName().replace('.', '/');
		// Classes in the unnamed package have an empty package path; this avoids a leading "//".
		if (packagePath.isEmpty()) {
			return "/" + path;
		}
		// E.g. a class in org.example and "data/a.txt" give "/org/example/data/a.txt".
		return "/" + packagePath + "/" + path;
	}

	/** Returns the absolute path of the resource within the class path. */
	public String getAbsolutePath() {
		return absolutePath;
	}

	/** Returns the URL of the resource. */
	public URL getUrl() {
		// Unlike Class.getResource, this never returns null; a missing resource raises
		// ResourceException.
		URL url = contextClass.getResource(absolutePath);
		if (url == null) {
			throw new ResourceException("Resource not found: " + absolutePath);
		}
		return url;
	}

	/** Opens a stream on the resource's content, which the caller must close. */
	public InputStream getAsStream() {
		InputStream stream = contextClass.getResourceAsStream(absolutePath);
		if (stream == null) {
			throw new ResourceException("Resource not found: " + absolutePath);
		}
		return stream;
	}

	/** Returns the resource's content as bytes. */
	public byte[] getAsByteArray() {
		// A missing resource raises ResourceException from getAsStream, which passes through
		// unwrapped; only read failures are wrapped.
		try (InputStream stream = getAsStream()) {
			return IOUtils.toByteArray(stream);
		} catch (IOException e) {
			throw ResourceException.newLoadFailed(this, e);
		}
	}

	/** Returns the resource's content read as UTF-8. */
	public String getContent() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/** Returns the lines of the resource's content read as UTF-8. */
	public List<String> getLines() {
		return StringUtils.splitLinesAsList(getContent());
	}

	/** Copies the resource to the given file, replacing it if it exists. */
	public void copyTo(File target) {
		try (InputStream stream = getAsStream()) {
			// Made absolute first, since a bare relative name like "out.txt" has no parent
			// otherwise.
			File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null) {
				Files.createDirectories(parent.toPath());
			}
			Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw ResourceException.newLoadFailed(this, e);
		}
	}

	/** Copies the resource to a new temporary file (deleted on exit) and returns it. */
	public File getAsTmpFile() throws IOException {
		String name = StringUtils.getLastPart(absolutePath, '/');
		File file = File.createTempFile("resource", "-" + name);
		// Registered before copying so the file is removed at exit even if the copy fails.
		file.deleteOnExit();
		copyTo(file);
		return file;
	}

	@Override
	public int compareTo(Resource other) {
		return absolutePath.compareTo(other.absolutePath);
	}

	@Override
	public boolean equals(Object other) {
		// The context class is ignored, so resources with equal paths are equal even when looked
		// up through different classes.
		return other instanceof Resource && absolutePath.equals(((Resource) other).absolutePath);
	}

	@Override
	public int hashCode() {
		return absolutePath.hashCode();
	}

	@Override
	public String toString() {
		return absolutePath;
	}
}
