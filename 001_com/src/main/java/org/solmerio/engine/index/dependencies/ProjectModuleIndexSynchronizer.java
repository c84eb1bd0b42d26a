package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link ProjectModuleIndex} up to date with the build descriptors among the changed files. The module name
 * is taken from the descriptor where it states one (artifactId of a pom.xml, name of a package.json, project() of a
 * CMakeLists.txt) and else is the name of the descriptor's directory (or of a .NET project file).
 */
@ASolmeRioProcessor(description = "Synchronizes the modules of the project from the build descriptors.")
public class ProjectModuleIndexSynchronizer extends ContentIndexInputProcessorBase<Object> {

	/** File names of build descriptors. */
	private static final List<String> DESCRIPTOR_NAMES = List.of("pom.xml", "build.gradle", "build.gradle.kts",
			"package.json", "cmakelists.txt", "setup.py", "pyproject.toml", "cargo.toml", "go.mod");

	/** Extensions of .NET project files. */
	private static final List<String> PROJECT_FILE_EXTENSIONS = List.of(".csproj", ".vbproj", ".fsproj", ".vcxproj");

	/** The parent section of a pom.xml (whose artifactId is not the module's). */
	private static final Pattern POM_PARENT = Pattern.compile("(?s)<parent>.*?</parent>");

	/** The (first) artifactId of a pom.xml without parent section. */
	private static final Pattern POM_ARTIFACT_ID = Pattern.compile("<artifactId>\\s*([^<\\s]+)\\s*</artifactId>");

	/** The name of a package.json. */
	private static final Pattern PACKAGE_JSON_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");

	/** The project name of a CMakeLists.txt. */
	private static final Pattern CMAKE_PROJECT = Pattern.compile("(?i)project\\s*\\(\\s*([A-Za-z0-9_.+-]+)");

	/** The index of the modules. */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "rw-index", description = "The modules of the project.")
	public ProjectModuleIndex projectModuleIndex;

	@Override
	public Object process() throws SolmeRioException {
		// Deleted descriptors are dropped from the module index; other deleted files are ignored
		// here.
		List<String> removed = new ArrayList<>();
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			if (isBuildDescriptor(path)) {
				removed.add(path);
			}
		}
		projectModuleIndex.removeValues(removed);

		List<String> changed = new ArrayList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			if (isBuildDescriptor(path)) {
				changed.add(path);
			}
		}
		PairList<String, String> modules = new PairList<>();
		// The elements are matched to the changed paths by position, so both lists must be in the
		// same order.
		List<TokenElementInfo> elements = contentIndex.getValues(changed);
		for (int i = 0; i < changed.size(); i++) {
			// A missing or null element leaves the text null, so the name falls back to the
			// directory.
			String text = null;
			if (i < elements.size() && elements.get(i) != null) {
				text = elements.get(i).getText();
			}
			modules.add(changed.get(i), determineModuleName(changed.get(i), text));
		}
		// Each changed descriptor is written with its current name, replacing any earlier entry
		// for the same path.
		projectModuleIndex.setValues(modules);
		return null;
	}

	/** Returns whether the file is a build descriptor. */
	public static boolean isBuildDescriptor(String uniformPath) {
		// The file name is compared in lower case, so "Pom.xml" and "CMakeLists.txt" both count as
		// descriptors.
		String fileName = getFileName(uniformPath).toLowerCase(Locale.ROOT);
		if (DESCRIPTOR_NAMES.contains(fileName)) {
			return true;
		}
		for (String extension : PROJECT_FILE_EXTENSIONS) {
			if (fileName.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the module name of the descriptor with the given content (which may be null). */
	public static String determineModuleName(String uniformPath, String content) {
		String fileName = getFileName(uniformPath);
		String lowerCaseName = fileName.toLowerCase(Locale.ROOT);
		// .NET project files are always named after the file, whatever the content;
		// "src/App/App.Core.csproj" gives "App.Core" in its original case.
		for (String extension : PROJECT_FILE_EXTENSIONS) {
			if (lowerCaseName.endsWith(extension)) {
				return fileName.substring(0, fileName.length() - extension.length());
			}
		}
		if (content != null) {
			Pattern pattern = null;
			if (lowerCaseName.equals("pom.xml")) {
				pattern = POM_ARTIFACT_ID;
			} else if (lowerCaseName.equals("package.json")) {
				pattern = PACKAGE_JSON_NAME;
			} else if (lowerCaseName.equals("cmakelists.txt")) {
				pattern = CMAKE_PROJECT;
			}
			if (pattern != null) {
				String searchedContent = content;
				// The parent section is cut out first so that its artifactId is not taken for the
				// module's; only the first parent section is removed.
				if (pattern == POM_ARTIFACT_ID) {
					searchedContent = POM_PARENT.matcher(content).replaceFirst("");
				}
				Matcher matcher = pattern.matcher(searchedContent);
				// For example "project(my_lib CXX)" gives "my_lib"; without a match the name falls
				// back to the directory.
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		String directory = ProjectModuleIndex.getModuleDirectory(uniformPath);
		// A descriptor at the root has no directory, so its own file name becomes the module name,
		// e.g. "pom.xml".
		if (directory.isEmpty()) {
			return fileName;
		}
		return getFileName(directory);
	}

	private static String getFileName(String path) {
		// A path without a slash yields the whole path.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
