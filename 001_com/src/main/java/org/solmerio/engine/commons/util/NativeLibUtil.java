package org.solmerio.engine.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Extracts native tools that are shipped as zip resources next to a class to a directory of the
 * local file system, so they can be executed.
 */
public class NativeLibUtil {

	/**
	 * Extracts the resource "&lt;name&gt;.zip" found next to the anchor class to a directory
	 * below the temporary directory and returns that directory. Files already extracted are
	 * overwritten.
	 */
	public static File extractNativeLibs(Class<?> anchorClass, String name) throws SolmeRioException {
		String resourceName = name + ".zip";
		// Without a leading "/", the name is resolved relative to the package of the anchor class.
		try (InputStream resource = anchorClass.getResourceAsStream(resourceName)) {
			if (resource == null) {
				throw new SolmeRioException("Native libraries " + resourceName + " not found next to "
						+ anchorClass.getName());
			}
			// The directory is fixed per name and shared by all runs, which is why existing files
			// are replaced.
			Path targetDirectory = new File(System.getProperty("java.io.tmpdir"), "native-" + name).toPath();
			Files.createDirectories(targetDirectory);
			try (ZipInputStream zip = new ZipInputStream(resource)) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					// The path is normalized before the prefix check, so entries like "../x" are
					// caught. Path.startsWith compares whole path components.
					Path target = targetDirectory.resolve(entry.getName()).normalize();
					if (!target.startsWith(targetDirectory)) {
						throw new SolmeRioException("Zip entry " + entry.getName() + " leaves the target directory");
					}
					if (entry.isDirectory()) {
						Files.createDirectories(target);
					} else {
						// Entries may come without their directory entries, so parents are created
						// here.
						Files.createDirectories(target.getParent());
						// Copying reads the zip stream only up to the end of the current entry.
						Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			return targetDirectory.toFile();
		} catch (IOException e) {
			throw new SolmeRioException("Could not extract native libraries " + resourceName + ": " + e.getMessage(), e);
		}
	}
}
