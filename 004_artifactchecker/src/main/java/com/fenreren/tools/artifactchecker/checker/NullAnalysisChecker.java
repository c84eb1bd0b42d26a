/*
 * Requires every source package of an addon library or Foundation Library API module to declare a
 * package-info.java that mentions NonNullByDefault. doValidate picks the jar to scan and walks its
 * zip entries once. This builds a map from package path to a PackageInfo that records whether the
 * package holds Java sources and the bytes of its package-info.java. Each map entry is then
 * checked. A missing jar only logs a warning and passes, while the first offending package fails
 * the check.
 */
package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;
import com.fenreren.tools.artifactchecker.CheckerException;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NullAnalysisChecker extends AbstractChecker {

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#getName()
	 */
	@Override
	public String getName() {
		return "nullanalysis"; //$NON-NLS-N$
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.IArtifactChecker#accept(java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organization, String module, String branch, String revConstraint) {
		// Only applied to addon libraries and Foundation Library API
		return ArtifactChecker.isPotentialAddonLibrary(organization, module) || ArtifactChecker.isFoundationLibraryAPIModuleOrganization(organization);
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	protected void doValidate(String organization, String module, String branch, String revConstraint, String revision,
			File artifactFolder) throws CheckerException {

		File implSourceJar;
		if (ArtifactChecker.isPotentialAddonLibrary(organization, module)) {
			// Addon libraries are scanned through their sources jar; other accepted modules are
			// scanned through the main jar named after the module.
			implSourceJar = new File(artifactFolder, module + "-sources.jar"); //$NON-NLS-N$
		} else {
			implSourceJar = new File(artifactFolder, module + ".jar"); //$NON-NLS-N$
		}
		if (!implSourceJar.exists()) {
			ArtifactChecker.getLogger().warn(String.format("[+] No source JAR detected (" + implSourceJar.getName() + ")"));
			return;
		}

		// Read the module sources:
		HashMap<String, PackageInfo>packageToPackageInfo = new HashMap<String, PackageInfo>();
		try (ZipFile zip = new ZipFile(implSourceJar);) {
			Enumeration<? extends ZipEntry>entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					// Directory names end with '/', matching the package keys computed for files
					// below, so a directory and the files inside it share one map entry.
					packageToPackageInfo.putIfAbsent(entry.getName(), new PackageInfo());
				} else {
					String entryName = entry.getName();
					int lastSlashIndex = entryName.lastIndexOf('/'); // use lastSlashIndex, package-info may be in subdirectories
					// Keys keep the trailing slash: "com/x/Foo.java" gives package "com/x/" and
					// simple name "Foo.java"; an entry at the jar root has no slash, so
					// lastSlashIndex is -1 and its package key is the empty string.
					String entryPackageName = entryName.substring(0, lastSlashIndex + 1);
					String entrySimpleName = entryName.substring(lastSlashIndex + 1, entryName.length());
					if (entrySimpleName.equals("package-info.java")) {
						// The array is sized from the entry's recorded size and readFully fills it
						// completely, so the whole package-info text is held in memory.
						byte[] content = new byte[(int) entry.getSize()];
						try (InputStream is = zip.getInputStream(entry);) {
							DataInputStream dis = new DataInputStream(is);
							dis.readFully(content);
						}
						// The directory entry of the package may be missing or appear later in the
						// zip, so the package info is created on demand.
						packageToPackageInfo.computeIfAbsent(entryPackageName, k -> new PackageInfo()).packageInfoDotJava = content;
					} else if (entrySimpleName.endsWith(".java")) {
						packageToPackageInfo.computeIfAbsent(entryPackageName, k -> new PackageInfo()).hasJavaClass = true;
					}
				}
			}
		}
		catch (Throwable t) {
			// Any read or zip failure surfaces as an AssertionError wrapping the cause, not as a
			// CheckerException.
			throw new AssertionError(t);
		}

		for (Map.Entry<String, PackageInfo> entry : packageToPackageInfo.entrySet()) {
			PackageInfo packageInfo = entry.getValue();
			// Packages holding only package-info.java, or only non-Java files, are skipped and
			// never fail.
			if (packageInfo.hasJavaClass) {
				if (packageInfo.packageInfoDotJava == null) {
					throw new CheckerException(
							"Package " + entry.getKey() + " contains at least one Java class but does not declare a 'package-info.java'"); //$NON-NLS-N$
				} else {
					// Decoded with the platform default charset; only a plain substring search
					// follows, so the marker counts anywhere in the text, including an import or a
					// comment.
					String pckgInfoFileContent = new String(packageInfo.packageInfoDotJava);
					if (!(pckgInfoFileContent.contains(
							"NonNullByDefault"))) { //$NON-NLS-N$
						throw new CheckerException(
								"Package Info " + entry.getKey() + " does not declare '@NonNullByDefault'"); //$NON-NLS-N$
					}
				}
			}
		} 
	}

	static class PackageInfo {

		/**
		 * Is there some Java classes in package
		 */
		public boolean hasJavaClass;

		/**
		 * If package-info.java found, store here
		 */
		public byte[] packageInfoDotJava;
	}

}
