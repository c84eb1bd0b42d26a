/*
 * Drives ArtifactCheckerTask through a bare Ant project against the example Ivy settings and
 * repository, then asserts on the non-empty lines of the task's error output file. Every test goes
 * through check, which sets the cache property and an optional skip property, hands the cache
 * property to Ivy as settings context, runs the task and reads the file back. Two tests write
 * their own module under the temp folder's repository and copy the example settings beside it.
 */
package com.fenreren.tools.artifactchecker.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.PropertySet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the task on the modules of the example repository and reads its error output file.
 */
class ArtifactCheckerTaskTest {

	/**
	 * A fresh folder per test holds the Ivy cache, errors.log and any module written by the test,
	 * so tests share no state.
	 */
	@TempDir
	Path tmp;

	@Test
	void completeModuleRetrievedAndLogsNoError() throws IOException {
		final File artifacts = tmp.resolve("artifacts").toFile();
		// An empty list means the task wrote no error line; the asserts after it check the files
		// the task placed in the given base folder.
		assertEquals(Collections.emptyList(), check("complete", artifacts, null, false));
		assertTrue(new File(artifacts, "README.md").isFile());
		assertTrue(new File(artifacts, "complete-sources.jar").isFile());
	}

	@Test
	void incompleteModuleLogsReadmeAndChangelogErrors() throws IOException {
		final List<String> errors = check("incomplete", null, null, false);
		// The count of two pins that only the changelog and readme lines appear for this module.
		assertEquals(2, errors.size(), errors.toString());
		assertTrue(errors.stream().anyMatch(e -> e.contains("[changelog] com.example#incomplete")), errors.toString());
		assertTrue(errors.stream().anyMatch(e -> e.contains("[readme] com.example#incomplete")), errors.toString());
	}

	@Test
	void skipPropertySkipsChecker() throws IOException {
		// The skip property is set to "true" on the project, which leaves only the changelog line.
		final List<String> errors = check("incomplete", null, "skip.readme.checker", false);
		assertEquals(1, errors.size(), errors.toString());
		assertTrue(errors.get(0).contains("[changelog]"), errors.toString());
	}

	@Test
	void haltOnErrorStopsAtFirstCheckerError() throws IOException {
		// Same module as the test above, which gets two lines; halting leaves one.
		final List<String> errors = check("incomplete", null, null, true);
		assertEquals(1, errors.size(), errors.toString());
	}

	@Test
	void moduleWithPrivateConfigurationIsChecked() throws IOException {
		// The descriptor's public "default" configuration extends the private "test" one, which
		// the publicconf checker reports.
		final Path moduleDir = Files.createDirectories(tmp.resolve("repository/com.example/privateconf/1.0.0"));
		Files.writeString(moduleDir.resolve("ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"com.example\" "
				+ "module=\"privateconf\" revision=\"1.0.0\" status=\"release\"/><configurations>"
				+ "<conf name=\"test\" visibility=\"private\"/><conf name=\"default\" extends=\"test\"/></configurations>"
				+ "<publications><artifact name=\"privateconf\" conf=\"default\"/></publications></ivy-module>");
		Files.writeString(moduleDir.resolve("privateconf.jar"), "jar");
		// The settings are copied so they sit beside the repository written under the temp folder.
		final Path settings = Files.copy(Path.of("example/ivysettings.xml"), tmp.resolve("ivysettings.xml"));

		final List<String> errors = check(settings.toFile(), "privateconf", null, null, false);
		// The line ends with "[checker] org#module;constraint: message", where the constraint is
		// the requested one, not a resolved revision.
		assertTrue(errors.stream().anyMatch(e -> e.endsWith("[publicconf] com.example#privateconf;latest.release: "
				+ "Public configuration 'default' extends private configuration 'test'")), errors.toString());
	}

	@Test
	void sourcesJarWithoutDirectoryEntriesIsChecked() throws IOException {
		final Path moduleDir = Files.createDirectories(tmp.resolve("repository/com.example/complete/1.0.0"));
		final Path example = Path.of("example/repository/com.example/complete/1.0.0");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(example)) {
			for (Path file : files) {
				// The copied sources jar is replaced below, since newOutputStream truncates an
				// existing file by default.
				Files.copy(file, moduleDir.resolve(file.getFileName()));
			}
		}
		// the file entries only, as some jar tools write them, with a package-info lacking the annotation
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(moduleDir.resolve("complete-sources.jar")))) {
			// Only file entries are written, with no directory entries for com/, com/example/ and
			// so on.
			out.putNextEntry(new ZipEntry("com/example/complete/Greeting.java"));
			out.write("package com.example.complete;\nclass Greeting {\n}\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("com/example/complete/package-info.java"));
			out.write("package com.example.complete;\n".getBytes(StandardCharsets.UTF_8));
		}
		final Path settings = Files.copy(Path.of("example/ivysettings.xml"), tmp.resolve("ivysettings.xml"));

		final List<String> errors = check(settings.toFile(), "complete", null, null, false);
		assertEquals(1, errors.size(), errors.toString());
		// The single expected error is the package-info lacking the annotation.
		assertTrue(errors.get(0).contains("does not declare '@NonNullByDefault'"), errors.toString());
	}

	/**
	 * @return the error lines the task wrote for the module of the example repository
	 */
	private List<String> check(String module, File baseDir, String skipProperty, boolean haltOnError) throws IOException {
		return check(new File("example/ivysettings.xml"), module, baseDir, skipProperty, haltOnError);
	}

	/**
	 * @return the error lines the task wrote for the module of the repository beside the settings
	 */
	private List<String> check(File ivySettings, String module, File baseDir, String skipProperty, boolean haltOnError)
			throws IOException {
		final Project project = new Project();
		project.init();
		project.setProperty("example.cache.dir", tmp.resolve("cache").toString());
		if (skipProperty != null) {
			project.setProperty(skipProperty, "true");
		}
		final PropertySet context = new PropertySet();
		context.setProject(project);
		// Only this property is appended, so it is the whole context passed to the Ivy settings.
		context.appendName("example.cache.dir");

		final File errorFile = tmp.resolve("errors.log").toFile();
		final ArtifactCheckerTask task = new ArtifactCheckerTask();
		task.setProject(project);
		task.setOrg("com.example");
		task.setModule(module);
		task.setRevConstraint("latest.release");
		task.setIvySettingsFile(ivySettings);
		task.addConfiguredIvySettingsProperties(context);
		task.setErrorOutputFile(errorFile);
		// A null base folder is passed as is by the tests that don't inspect retrieved files.
		task.setBaseDir(baseDir);
		task.setHaltOnError(haltOnError);
		task.execute();

		// Blank lines are dropped so error counts in the tests ignore them.
		return Files.readAllLines(errorFile.toPath()).stream().filter(l -> !l.isEmpty()).collect(Collectors.toList());
	}
}
